package com.ti.common.project.core.internal.build;

import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.products.ProductReference;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.IPath;

/**
 * Host stand-in: the host's build preferences, gathered from the contributors registered through
 * the host's buildPreferencesContributors extension point.
 */
public abstract class BuildPreferences {

	/** Contributes products and source lookup folders to the host's build preferences. */
	public interface IContributor {
		Set<ProductReference> getProducts();

		Set<IPath> getProductSourceLookupPath();

		/** Contributes nothing; subclasses override what they contribute. */
		abstract class Impl implements IContributor {
			@Override
			public Set<ProductReference> getProducts() {
				return Collections.emptySet();
			}

			@Override
			public Set<IPath> getProductSourceLookupPath() {
				return Collections.emptySet();
			}
		}
	}

	public static Set<ProductReference> getProducts() {
		Set<ProductReference> products = new LinkedHashSet<ProductReference>();
		for (IContributor contributor : contributors()) {
			products.addAll(contributor.getProducts());
		}
		return products;
	}

	public static Set<IPath> getProductSourceLookupPath() {
		Set<IPath> path = new LinkedHashSet<IPath>();
		for (IContributor contributor : contributors()) {
			path.addAll(contributor.getProductSourceLookupPath());
		}
		return path;
	}

	private static Iterable<IContributor> contributors() {
		return CommonCorePlugin.getContributions("com.ti.common.core.buildPreferencesContributors", IContributor.class); //$NON-NLS-1$
	}
}
