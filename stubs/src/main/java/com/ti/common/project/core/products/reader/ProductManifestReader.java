package com.ti.common.project.core.products.reader;

import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.products.IProduct;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Host stand-in: reads the manifest (product.properties: id, name, version and further product
 * properties) that declares a product in its folder, with the delegates registered through the
 * host's productManifestReaderDelegates extension point.
 */
public class ProductManifestReader {
	public static final ProductManifestReader INSTANCE = new ProductManifestReader();

	public static final String MANIFEST_FILE = "product.properties"; //$NON-NLS-1$

	/** Reads or adapts the products that a plug-in knows. */
	public interface IDelegate {
		void postProcessDeclaredProductDescriptor(ProductDescriptor descriptor);

		void initializeDeclaredProduct(IProduct.Impl product, ProductDescriptor descriptor);

		/** @return the manifest of the product in the folder, or null to leave it to the host */
		ProductManifest getManifest(File dir);

		boolean isInstallableProduct(File dir);
	}

	/** The properties that declare a product. */
	public static class ProductManifest {
		public final Map<String, String> properties;

		public ProductManifest(Map<String, String> properties) {
			this.properties = properties;
		}
	}

	private List<IDelegate> delegates;

	private synchronized List<IDelegate> delegates() {
		if (delegates == null) {
			delegates = CommonCorePlugin.getContributions("com.ti.common.core.productManifestReaderDelegates", IDelegate.class); //$NON-NLS-1$
		}
		return delegates;
	}

	/** @return true if a delegate can install the product in the folder */
	public boolean isInstallableProduct(File dir) {
		for (IDelegate delegate : delegates()) {
			if (delegate.isInstallableProduct(dir)) {
				return true;
			}
		}
		return false;
	}

	/** @return the manifest of the product in the folder, or null if it declares none */
	public ProductManifest getManifest(File dir) {
		for (IDelegate delegate : delegates()) {
			ProductManifest manifest = delegate.getManifest(dir);
			if (manifest != null) {
				return manifest;
			}
		}
		File file = new File(dir, MANIFEST_FILE);
		if (!file.isFile()) {
			return null;
		}
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		catch (IOException x) {
			return null;
		}
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String name : properties.stringPropertyNames()) {
			map.put(name, properties.getProperty(name));
		}
		return new ProductManifest(map);
	}

	/** Hands a declared product to the delegates. */
	public void initializeDeclaredProduct(IProduct.Impl product, ProductDescriptor descriptor) {
		for (IDelegate delegate : delegates()) {
			delegate.postProcessDeclaredProductDescriptor(descriptor);
			delegate.initializeDeclaredProduct(product, descriptor);
		}
	}
}
