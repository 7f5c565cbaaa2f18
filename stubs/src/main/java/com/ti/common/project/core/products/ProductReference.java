package com.ti.common.project.core.products;

import com.ti.common.project.core.Version;

import java.util.Objects;

/**
 * Host stand-in: a product named by type and version, resolved through the product discovery manager.
 */
public class ProductReference {
	public final String typeId;
	public final Version version;
	private final IProduct product;

	public ProductReference(IProduct product) {
		this.typeId = product.getType().getId();
		this.version = product.getVersion();
		this.product = product;
	}

	public ProductReference(String typeId, Version version) {
		this.typeId = typeId;
		this.version = version;
		this.product = null;
	}

	/** @return the referenced product, or the one that serves for its version; null if none */
	public IProduct getProduct() {
		if (product != null) {
			return product;
		}
		IProductType type = ProductDiscoveryManager.INSTANCE.getProductType(typeId);
		return (type != null) ? ProductDiscoveryManager.INSTANCE.getProduct(type, version) : null;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ProductReference && ((ProductReference) o).typeId.equals(typeId)
				&& Objects.equals(((ProductReference) o).version, version);
	}

	@Override
	public int hashCode() {
		return Objects.hash(typeId, version);
	}
}
