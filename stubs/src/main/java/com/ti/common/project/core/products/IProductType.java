package com.ti.common.project.core.products;

/**
 * Host stand-in: a kind of product.
 */
public interface IProductType {

	String getId();

	String getName();

	/** @return the name of the build macro that holds a product's install folder */
	String getRootMacroName();
}
