package com.ti.common.project.core.variables;

import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.IProductType;

import java.util.Locale;

/**
 * Host stand-in: names of the build macros that products define.
 */
public abstract class ProductPathVariableResolver {

	/** @return the name in upper case with each character other than a letter, digit or '_' as '_'; null for null */
	public static String canonicalizeVariableName(String name) {
		return (name == null) ? null : name.trim().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9_]", "_"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** A macro of a product type has a name of its own, as given. */
	public static String canonicalizeVariableName(String name, IProductType type) {
		return canonicalizeVariableName(name);
	}

	/** A macro of a product is prefixed with the root macro name of the product's type. */
	public static String canonicalizeVariableName(String name, IProduct product) {
		return canonicalizeVariableName(name, product, false);
	}

	/**
	 * @param global true for a macro that the product exports under its own name, unprefixed
	 */
	public static String canonicalizeVariableName(String name, IProduct product, boolean global) {
		String canonicalName = canonicalizeVariableName(name);
		String rootMacroName = product.getType().getRootMacroName();
		if (canonicalName == null || global || canonicalName.startsWith(rootMacroName)) {
			return canonicalName;
		}
		return rootMacroName + '_' + canonicalName;
	}

	/** @return the root macro name of a product type that names none: its canonical id followed by _ROOT */
	public static String generateDefaultRootMacroName(String productTypeId) {
		return canonicalizeVariableName(productTypeId) + "_ROOT"; //$NON-NLS-1$
	}
}
