package org.eclipse.rtsc.project.core;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.build.BuildPreferences;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.ProductReference;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.rtsc.xdctools.managedbuild.core.RTSCManagedBuildCorePlugin;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDiscoveryManager;

/**
 * A set of utility classes to manage the persistence of various RTSC settings in the store.
 */
public abstract class RTSCProjectCorePreferences {

	private static final String PREF__XDC_VERSION = "XDC_VERSION";
	private static final String PREF__XDC_PATH = "XDC_PATH";
	private static final String PREF__PRODUCTS = "PRODUCTS";
	private static final String PREF__RTSC_TARGET = "RTSC_TARGET";
	private static final String PREF__RTSC_PLATFORM = "RTSC_PLATFORM";
	
	private static final String PREF__INACTIVE_REPOS = "INACTIVE_REPOS";
	
	private static final String PREF__PREVIOUSLY_DISCOVERED_SITES = "PREVIOUSLY_DISCOVERED_SITES";

	/**
	 * Cached on first write by getStore(); reads go through the preferences service instead.
	 */
	private static IEclipsePreferences store;

	//----------------------------------------------------------------
	// Build Infrastructure access
	//----------------------------------------------------------------

	public static class BuildPreferencesContributor extends BuildPreferences.IContributor.Impl {

		@Override
		public Set<ProductReference> getProducts() {
			// Insertion order keeps the stored products first and the XDC Tools product, when
			// found, last.
			Set<ProductReference> products = new LinkedHashSet<ProductReference>();
			
			products.addAll(RTSCProjectCorePreferences.getProducts());
			
			// A null version means none is set, so no XDC Tools product is added here.
			Version xdcToolsVersion = RTSCProjectCorePreferences.getXDCVersion();
			if (xdcToolsVersion != null) {
				IProduct xdcToolsProduct = RTSCProductDiscoveryManager.INSTANCE.getProduct(RTSCProductDiscoveryManager.XDC_PRODUCT_TYPE,
						xdcToolsVersion);
				if (xdcToolsProduct != null)
					products.add(new ProductReference(xdcToolsProduct));
			}
			
			return products;
		}

		/**
		 * @see RTSCProjectCorePreferences#getXDCPath()
		 */
		@Override
		public Set<IPath> getProductSourceLookupPath() {
			// Insertion order puts the XDC path entries before the tools' packages directory.
			Set<IPath> lookupPath = new LinkedHashSet<IPath>();
			List<String> xdcPath = RTSCProjectCorePreferences.getXDCPath();
			if (xdcPath != null) {
				for (String pathEntry : xdcPath)
					lookupPath.add(Path.fromOSString(pathEntry));
			}
			
			// Unlike getProducts(), this falls back to the highest discovered XDC Tools version so
			// the lookup path can still get a packages directory when none is set.
			Version xdcToolsVersion = RTSCProjectCorePreferences.getXDCVersion();
			if (xdcToolsVersion == null)
				xdcToolsVersion = RTSCProductDiscoveryManager.INSTANCE.getHighestAvailableVersion(
						RTSCProductDiscoveryManager.XDC_PRODUCT_TYPE);
			
			IProduct xdcToolsProduct = RTSCProductDiscoveryManager.INSTANCE.getProduct(RTSCProductDiscoveryManager.XDC_PRODUCT_TYPE,
					xdcToolsVersion);
			if (xdcToolsProduct != null)
				lookupPath.add(xdcToolsProduct.getLocation().append("packages"));
			
			return lookupPath;
		}
	}


	//----------------------------------------------------------------
	// Concrete API
	//----------------------------------------------------------------

	/**
	 * Returns the version of XDC Tools set to be used when performing RTSC-specific builds or <code>null</code>
	 * if none is set.
	 *
	 * @return the version of XDC Tools set to be used when performing RTSC-specific builds or <code>null</code>
	 * if none is set
	 */
	public static Version getXDCVersion() {
		String value = get(PREF__XDC_VERSION);
		if (value == null)
			return null;
		return Version.parse(value);
	}

	/**
	 * Sets the version to be used in performing RTSC-specific builds.  A <code>null</code> value
	 * will reset the store.
	 *
	 * @param version  The version to be used in performing RTSC-specific builds
	 */
	public static void setXDCVersion(Version version) {
		set(PREF__XDC_VERSION, version != null ? version.toString() : null);

	}

	/**
	 * Returns the RTSC target as configured in the store.  Note it is necessary to query the
	 * {@link #getXDCVersion() xdctools-version} to determine the valid values of this setting.
	 *
	 * @return           the RTSC target
	 */
	public static String getRTSCTarget() {
		return get(PREF__RTSC_TARGET);
	}

	/**
	 * Sets the RTSC target to be used in performing RTSC-specific builds.  A <code>null</code> value
	 * will reset the store.
	 *
	 * @param target  The RTSC target to be used on RTSC-specific builds.
	 */
	public static void setRTSCTarget(String target) {
		set(PREF__RTSC_TARGET, target);
	}

	/**
	 * Returns the RTSC platform as configured in the store.  Note it is necessary to query the
	 * {@link #getXDCVersion() xdctools-version} to determine the valid values of this setting.
	 *
	 * @return           the RTSC platform
	 */
	public static String getRTSCPlatform() {
		return get(PREF__RTSC_PLATFORM);
	}

	/**
	 * Sets the RTSC platform to be used in performing RTSC-specific builds.  A <code>null</code> value
	 * will reset the store.
	 *
	 * @param platform  The RTSC platform to be used on RTSC-specific builds.
	 */
	public static void setRTSCPlatform(String platform) {
		set(PREF__RTSC_PLATFORM, platform);
	}

	/**
	 * Returns the XDC Tools import path.
	 *
	 * @return  the XDC Tools import path
	 */
	public static List<String> getXDCPath() {
		// Example: "a; b;;c;" yields [a, b, c]. An unset key gives an unmodifiable empty list,
		// while a set one gives a new modifiable list.
		String pref_xdcPath = get(PREF__XDC_PATH);
		if (pref_xdcPath != null) {
			List<String> xdcPath = new LinkedList<String>();

			if (!pref_xdcPath.trim().isEmpty()) {
				for (String entry : pref_xdcPath.split(";")) {
					if (entry == null || (entry = entry.trim()).length() == 0)
						continue;

					xdcPath.add(entry);
				}
			}

			return xdcPath;
		}
		return Collections.emptyList();
	}

	/**
	 * Sets the XDC Tools import path.
	 *
	 * @param xdcPath  the XDC Tools import path
	 */
	public static void setXDCPath(List<String> xdcPath) {
		StringBuilder sb = new StringBuilder();
		// Each entry is written with a trailing ';', so [a, b] becomes "a;b;". An entry that
		// contains ';' reads back as several, and an empty list stores "" and so removes the key.
		for (String entry : xdcPath)
			sb.append(entry + ';');
		set(PREF__XDC_PATH, sb.toString());
	}

	public static Map<String, Integer> getInactiveRepositories() {
		String pref_inactiveRepos = get(PREF__INACTIVE_REPOS);
		if (pref_inactiveRepos != null) {
			Map<String, Integer> inactiveRepositories = new LinkedHashMap<String, Integer>();

			if (!pref_inactiveRepos.trim().isEmpty()) {
				for (String entry : pref_inactiveRepos.split(";")) {
					if (entry == null || (entry = entry.trim()).length() == 0)
						continue;

					// Splits only at the first '|': "repoA|2" gives repoA=2. A missing or
					// unparsable index, such as the "null" written for a null value, reads back as
					// null.
					String[] pair = entry.split("\\|", 2);
					String repo = pair[0];
					Integer index = null;
					if (pair.length == 2) {
						try {
							index = Integer.valueOf(pair[1]);
						}
						catch (Exception e) {
							// an unparsable index is stored as null
						}
					}
					inactiveRepositories.put(repo, index);
				}
			}

			return inactiveRepositories;
		}
		return Collections.emptyMap();
	}

	public static void setInactiveRepositories(Map<String, Integer> inactiveRepositories) {
		StringBuilder sb = new StringBuilder();
		// Each entry is written as "name|index;", the format getInactiveRepositories() parses.
		for (Map.Entry<String, Integer> e : inactiveRepositories.entrySet())
			sb.append(e.getKey() + '|' + e.getValue() + ';');
		set(PREF__INACTIVE_REPOS, sb.toString());
	}



	/**
	 * Returns the set of Products stored in the preferences.
	 *
	 * @return the set of Products stored in the preferences
	 */
	public static Set<ProductReference> getProducts() {
		String pref_products = get(PREF__PRODUCTS);
		if (pref_products != null) {
			Set<ProductReference> products = new LinkedHashSet<ProductReference>();

			if (!pref_products.trim().isEmpty()) {
				for (String entry : pref_products.split(";")) {
					if (entry == null || (entry = entry.trim()).length() == 0)
						continue;

					// Splits at the first ':' only, so a type id must not contain ':' while the
					// version may.
					String[] pair = entry.split(":", 2);
					String productTypeId = pair[0];
					Version productVersion = Version.parse(pair[1]);
					products.add(new ProductReference(productTypeId, productVersion));
				}
			}

			return products;
		}
		return Collections.emptySet();
	}

	/**
	 * Sets the set of Products to be used on RTSC-specific builds.
	 *
	 * @param products the set of Products to be used on RTSC-specific builds
	 */
	public static void setProducts(Set<ProductReference> products) {
		StringBuilder sb = new StringBuilder();
		// Each product is written as "typeId:version;", the format getProducts() parses.
		for (ProductReference product : products)
			sb.append(product.typeId + ':' + product.version + ';');
		set(PREF__PRODUCTS, sb.toString());
	}

	/**
	 * Unlike the other getters, this always returns a new modifiable set, even when the key is
	 * unset.
	 */
	public static Set<File> getPreviouslyDiscoveredSites() {
		Set<File> sites = new LinkedHashSet<File>();

		String value = get(PREF__PREVIOUSLY_DISCOVERED_SITES);
		if (value != null) {
			for (String token : value.split(";")) {
				if (token == null || (token = token.trim()).isEmpty())
					continue;

				sites.add(new File(token));
			}
		}

		return sites;
	}

	public static void setPreviouslyDiscoveredSites(Set<File> sites) {
		StringBuilder sb = new StringBuilder();
		for (File site : sites)
			sb.append(site.getAbsolutePath() + ';');
		set(PREF__PREVIOUSLY_DISCOVERED_SITES, sb.toString());
	}

	//----------------------------------------------------------------
	// Impl
	//----------------------------------------------------------------

	private static String get(String name) {
		// Searches the service's default scope order with no default value, so null means no scope
		// holds the key.
		return Platform.getPreferencesService().getString("org.eclipse.rtsc.xdctools.managedbuild.core", name, null, null);
	}

	private static void set(String name, String value) {
		// Null and "" both remove the key, so a setter given an empty value clears the preference
		// and the getter then sees null.
		if (value == null || value.isEmpty())
			getStore().remove(name);
		else
			getStore().put(name, value);
	}

	/**
	 * Synchronized so concurrent first calls fetch the plugin preferences only once.
	 */
	private static synchronized IEclipsePreferences getStore() {
		if (store == null)
			store = RTSCManagedBuildCorePlugin.getDefault().getPreferences();
		return store;
	}
}
