/*
 * Checks how the discovery manager finds products in three ways: installed sites by folder prefix,
 * product plug-ins that declare a type and a product, and product.properties manifests adapted to
 * RTSC products. Setup lays out XDCtools and BIOS sites, a Widgets site whose plug-in declares
 * paths, resources, exports and deprecated exports, and an SDK folder with a manifest and an empty
 * platform mapping file. It then installs these in a separate host run and starts the host. Tests
 * query version lists, version matching, definition choice, the values read from plug-in and
 * manifest, and the settings the host asks for.
 */
package org.eclipse.rtsc.xdctools.managedbuild.core.products;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.IProductType;
import com.ti.common.project.core.products.ProductDiscoveryManager;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.rtsc.project.core.RTSCProjectCoreMessages;
import org.eclipse.rtsc.project.core.RTSCProjectCorePreferences;
import org.eclipse.rtsc.xdctools.managedbuild.core.RTSCManagedBuildCorePlugin;
import org.eclipse.rtsc.xdctools.managedbuild.core.TestHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 9, 10 and 11: products of installed sites, declared by product plug-ins and by manifests. */
class RTSCProductDiscoveryManagerTest {
	private static File sites;
	private static File widgets;
	private static File sdk;

	@BeforeAll
	static void start() throws Exception {
		sites = new File(TestHost.folder(), "sites");
		// A field written "06" or "01" is expected back as 6 or 1 when the versions are listed.
		TestHost.xdctoolsSite(sites, "3_25_01_65", "3.25.1.65");
		TestHost.xdctoolsSite(sites, "3_32_00_06", "3.32.0.06");
		TestHost.biosSite(sites, "6_76_03_01", "6.76.3.01");
		TestHost.biosSite(sites, "6_83_00_18", "6.83.0.18");
		// This site shares the "bios_" prefix with the two above, yet it is listed under the
		// DSP/BIOS type.
		TestHost.biosSite(sites, "5_41_13_42", "5.41.13.42");
		// The include path " a; ;b;a " is expected back as [a, b]: trimmed, blanks dropped, first
		// occurrence kept. The resources element without a location, the nameless export and a
		// deprecated export reusing a current name are all expected to drop out. The replace adds
		// an info extension that marks the product as containing platforms.
		widgets = TestHost.site(new File(sites, "widgets"), "com.acme.widgets", "2.0.0", TestHost.productPluginXml("com.acme.Widgets",
				"Widgets", "2.0", " compilerIncludePath=\" a; ;b;a \" linkerSearchPath=\"lib\" linkerLibraries=\"w.lib\" compilerSymbols=\"W=1\""
						+ " sysConfigManifest=\".meta/sysconfig.json\">\n<resources location=\"res\"/>\n<resources/>\n"
						+ "<export macroName=\"sdk source\" location=\"source\"/>\n<export location=\"nameless\"/>\n"
						+ "<deprecatedExport macroName=\"OLD_SOURCE\" location=\"source\"/>\n<deprecatedExport macroName=\"SDK_SOURCE\" location=\"old\"/>\n")
						.replace("</plugin>", "<extension point=\"org.eclipse.rtsc.xdctools.ui.productInfo\"><info containsRTSCPlatforms=\"true\"/></extension>\n</plugin>"));
		sdk = new File(sites, "sdk_1_2_3");
		// "repos" and "old repos" are short names; the manifest test expects them prefixed with
		// the root macro and upper-cased.
		TestHost.write(new File(sdk, "product.properties"), "id=com.acme.SDK\nname=SDK\nversion=1.2.3\n"
				+ "rtsc.repositories=[\"source\", \"kernel/tirtos/packages\"]\nrtsc.repoMacroName=repos\nrtsc.deprecatedRepoMacroNames=[\"old repos\"]\n");
		TestHost.write(new File(sdk, "kernel/tirtos/etc/platforms.json"), "[]");
		TestHost.installAndStart(sites);
	}

	private static RTSCProductType type(String id) {
		return RTSCManagedBuildCorePlugin.getDefault().getProductType(id);
	}

	private static List<Version> versions(String typeId) {
		return RTSCProductDiscoveryManager.INSTANCE.getProductVersions(type(typeId));
	}

	/**
	 * Returns the matched product's version, or null when none matches, so assertions compare
	 * versions.
	 */
	private static Version getProduct(String typeId, String version) {
		RTSCProductDescriptor product = RTSCProductDiscoveryManager.INSTANCE.getProduct((IProductType) type(typeId), Version.parse(version));
		return (product != null) ? product.getVersion() : null;
	}

	@Test
	void findsProductsOfInstalledSitesByFolderPrefix() {
		// Versions are listed newest first.
		assertEquals(Arrays.asList(Version.parse("3.32.0.6"), Version.parse("3.25.1.65")), versions(RTSCProductType.ID_XDC));
		assertEquals(Arrays.asList(Version.parse("6.83.0.18"), Version.parse("6.76.3.1")), versions(RTSCProductType.ID_SYSBIOS));
		assertEquals(Arrays.asList(Version.parse("5.41.13.42")), versions(RTSCProductType.ID_DSPBIOS));
		Set<String> typeIds = new LinkedHashSet<String>();
		RTSCProductDiscoveryManager.INSTANCE.getProductTypes().forEach(t -> typeIds.add(t.getId()));
		assertEquals(new LinkedHashSet<String>(Arrays.asList("com.acme.Widgets", RTSCProductType.ID_DSPBIOS, RTSCProductType.ID_SYSBIOS,
				RTSCProductType.ID_XDC)), typeIds);
		// An unknown id gives a null type, and the manager answers with no products rather than
		// failing.
		assertTrue(RTSCProductDiscoveryManager.INSTANCE.getProducts((IProductType) type("com.acme.None")).isEmpty());
	}

	@Test
	void matchesRequestedVersions() {
		String bios = RTSCProductType.ID_SYSBIOS;
		assertEquals(Version.parse("6.76.3.1"), getProduct(bios, "6.76.3.1")); // exact
		assertEquals(Version.parse("6.83.0.18"), getProduct(bios, "6.83")); // unspecified micro
		assertEquals(Version.parse("6.76.3.1"), getProduct(bios, "6.76.3")); // weakly equivalent
		assertEquals(Version.parse("6.76.3.1"), getProduct(bios, "6.76.3.5")); // equivalent
		assertEquals(Version.parse("6.83.0.18"), getProduct(bios, "6.80")); // compatible
		assertEquals(Version.parse("6.76.3.1"), getProduct(bios, "5.90")); // newer
		// No installed version at or above 7.5 fits.
		assertNull(getProduct(bios, "7.5"));
		assertEquals(Version.parse("6.76.3.1"), getProduct(RTSCProductType.ID_DSPBIOS, "6.76.3.1")); // SYS/BIOS from 6.00
		// A null version matches nothing.
		assertNull(RTSCProductDiscoveryManager.INSTANCE.getProduct((IProductType) type(bios), null));
	}

	@Test
	void choosesVersionsAndDefinitions() {
		RTSCProductType xdc = RTSCProductDiscoveryManager.XDC_PRODUCT_TYPE;
		assertEquals(Version.parse("3.32.0.6"), RTSCProductDiscoveryManager.INSTANCE.getHighestAvailableVersion(xdc));
		RTSCProjectCorePreferences.setXDCVersion(Version.parse("3.25.1"));
		try {
			assertEquals(Version.parse("3.25.1.65"), RTSCProductDiscoveryManager.INSTANCE.getHighestAvailableVersion(xdc));
		}
		finally {
			// Cleared in finally so that later tests see no preference even if the assertion
			// fails.
			RTSCProjectCorePreferences.setXDCVersion(null);
		}
		// No installed XDCtools supports 4.0.
		assertNull(RTSCProductDiscoveryManager.INSTANCE.findSupportedToolVersion(xdc, Version.parse("4.0")));

		// 3.25 and 3.32 are both used through the 3.0 definition, on either side of its compatibility boundary 3.30
		RTSCProductDescriptor xdc332 = RTSCProductDiscoveryManager.INSTANCE.getProduct(xdc, Version.parse("3.32.0.6"));
		assertEquals(Version.parse("3.0"), xdc332.getDefinition().getVersion());
		assertNotNull(xdc332.getConfigurationInitializerDelegate());
		assertNotNull(xdc332.getConfigurationBuildMacroSupplierDelegate());
		// 3.26 is below the 3.30 boundary, so the 3.25 install serves it, while 3.31 is above it
		// and goes to 3.32.
		assertEquals(Version.parse("3.25.1.65"), RTSCProductDiscoveryManager.INSTANCE.findSupportedVersion(xdc, Version.parse("3.26")));
		assertEquals(Version.parse("3.32.0.6"), RTSCProductDiscoveryManager.INSTANCE.findSupportedVersion(xdc, Version.parse("3.31")));
	}

	@Test
	void readsProductsThatInstalledProductPluginsDeclare() {
		RTSCProductType widgetsType = type("com.acme.Widgets");
		assertNotNull(widgetsType);
		RTSCProductDescriptor product = RTSCProductDiscoveryManager.INSTANCE.getProducts((IProductType) widgetsType).iterator().next();
		IPath location = Path.fromOSString(widgets.getPath());
		// The product's location is the site folder itself.
		assertEquals(location, product.getLocation());
		assertEquals(Version.parse("2.0"), product.getVersion());
		// A product that a plug-in declares needs installing.
		assertTrue(product.requiresInstallation());
		assertTrue(product.containsPlatforms());
		assertEquals(Arrays.asList("a", "b"), List.copyOf(product.getCompilerIncludePath()));
		assertEquals(Collections.singleton("lib"), product.getLinkerLibraryPath());
		assertEquals(Collections.singleton("w.lib"), product.getLinkerLibraries());
		assertEquals(Collections.singleton("W=1"), product.getCompilerSymbols());
		assertEquals(location.append(".meta/sysconfig.json"), product.getSysConfigManifest());
		assertEquals(Collections.singleton(location.append("res")), product.getResourceLocations());
		// "sdk source" becomes SDK_SOURCE; the nameless export is left out.
		assertEquals(Collections.singletonMap("SDK_SOURCE", location.append("source")), product.getExportLocations());
		// Only OLD_SOURCE remains, since the second deprecated export uses the current name
		// SDK_SOURCE.
		assertEquals(Collections.singletonMap("OLD_SOURCE", location.append("source")), product.getDeprecatedExportLocations());
		assertEquals(Collections.singletonMap("OLD_SOURCE", "SDK_SOURCE"), product.getDeprecatedVariableMapping(false));
		// The root macro is the type id upper-cased with dots as underscores plus _ROOT, and each
		// product attribute adds a suffix to it.
		assertEquals(new LinkedHashSet<String>(Arrays.asList("COM_ACME_WIDGETS_ROOT", "COM_ACME_WIDGETS_ROOT_INCLUDE_PATH",
				"COM_ACME_WIDGETS_ROOT_LIBRARY_PATH", "COM_ACME_WIDGETS_ROOT_LIBRARIES", "COM_ACME_WIDGETS_ROOT_SYMBOLS",
				"COM_ACME_WIDGETS_ROOT_SYSCONFIG_MANIFEST", "SDK_SOURCE", "OLD_SOURCE", null)), product.getContributedMacroNames());
		// the site has no package folder
		assertEquals("Widgets 2.0 has no package repositories.", product.getWarning());
		// The owner is found from the plug-in bundle that declared the product; the core plug-in
		// declares none.
		assertSame(product, RTSCProductDiscoveryManager.INSTANCE.findOwnerProduct(Platform.getBundle("com.acme.widgets.product_2.0.0")));
		assertNull(RTSCProductDiscoveryManager.INSTANCE.findOwnerProduct(RTSCManagedBuildCorePlugin.getDefault().getBundle()));
	}

	@Test
	void adaptsProductsThatManifestsDeclare() {
		IProductType sdkType = ProductDiscoveryManager.INSTANCE.getProductType("com.acme.SDK");
		IProduct declared = ProductDiscoveryManager.INSTANCE.getProducts(sdkType).iterator().next();
		RTSCProduct product = RTSCProduct.getAdapter(declared);
		IPath location = Path.fromOSString(sdk.getPath());
		assertEquals(new LinkedHashSet<IPath>(Arrays.asList(location.append("source"), location.append("kernel/tirtos/packages"))),
				product.getPackageRepositoryLocations());
		// The manifest's "repos" becomes the root macro name plus _REPOS.
		assertEquals("COM_ACME_SDK_ROOT_REPOS", product.getRepoMacroName());
		// By default, all repositories are shown as the single repos macro; with true, each one is
		// shown as a path under the root macro.
		assertEquals(Collections.singleton("${COM_ACME_SDK_ROOT_REPOS}"), product.getPortablePackageRepositoryLocations());
		assertEquals(new LinkedHashSet<String>(Arrays.asList("${COM_ACME_SDK_ROOT}/source", "${COM_ACME_SDK_ROOT}/kernel/tirtos/packages")),
				product.getPortablePackageRepositoryLocations(true));
		assertEquals(Collections.singleton("COM_ACME_SDK_ROOT_OLD_REPOS"), product.getDeprecatedRepoMacroNames());
		assertTrue(product.getContributedMacroNames().contains("COM_ACME_SDK_ROOT_REPOS"));
		// Expected true, although the only platform data this product has is an empty
		// platforms.json.
		assertTrue(product.containsPlatforms());
		assertEquals(Arrays.asList(RTSCProjectCoreMessages.rtscProductDetailsProvider_lbl_repositories, "Location"),
				List.copyOf(declared.getDetailsProvider().getFileSystemLayout().keySet()));

		// A path inside one of the repositories leads back to the declared product.
		assertSame(declared, ProductDiscoveryManager.INSTANCE.findOwnerProduct(location.append("source/ti/x")));
		Map<RTSCProduct, Set<IPath>> resolved = RTSCProductDiscoveryManager.INSTANCE.resolvePackagePath(Arrays.asList(location.append("source"), new Path("/elsewhere")));
		// Paths are grouped by the product that owns them, and the path outside every product is
		// left out.
		assertEquals(Collections.singletonMap(product, Collections.singleton(location.append("source"))), resolved);

		// the legacy descriptor's view of the adapter
		RTSCProduct xdc = RTSCProduct.getAdapter(RTSCProductDiscoveryManager.INSTANCE.getProduct(RTSCProductDiscoveryManager.XDC_PRODUCT_TYPE, Version.parse("3.32")));
		// The XDCtools descriptor, seen through the adapter, has one repository, packages under
		// XDCROOT, no platforms and no target for null attributes.
		assertEquals(Collections.singleton("${XDCROOT}/packages"), xdc.getPortablePackageRepositoryLocations());
		assertFalse(xdc.containsPlatforms());
		assertNull(xdc.getTarget(null));
	}

	@Test
	void answersTheHostsQuestions() {
		assertTrue(RTSCProductDiscoveryManager.INSTANCE.isInstallableProduct(widgets));
		// The Widgets site has the eclipse/.eclipseextension layout that TestHost.site writes; the
		// bare SDK folder does not.
		assertFalse(RTSCProductDiscoveryManager.INSTANCE.isInstallableProduct(sdk));
		Set<String> contributing = new LinkedHashSet<String>();
		RTSCProductDiscoveryManager.INSTANCE.getPackageContributingProductTypes(false).forEach(t -> contributing.add(t.getId()));
		assertTrue(contributing.containsAll(Arrays.asList("com.acme.SDK", "com.acme.Widgets", RTSCProductType.ID_SYSBIOS)), contributing.toString());
		// With false, XDCtools and DSP/BIOS are left out; with true, DSP/BIOS is included.
		assertFalse(contributing.contains(RTSCProductType.ID_XDC) || contributing.contains(RTSCProductType.ID_DSPBIOS));
		assertTrue(RTSCProductDiscoveryManager.INSTANCE.getPackageContributingProductTypes(true).contains(type(RTSCProductType.ID_DSPBIOS)));

		String legacySetting = RTSCProductDiscoveryManager.class.getName() + ".TOOL_DISCOVERY_PATH";
		CommonCorePlugin.getDefault().getIDEServices().setSetting(legacySetting, Collections.singleton("/ti"));
		assertEquals(Collections.singleton("/ti"), RTSCProductDiscoveryManager.INSTANCE.getLegacyProductDiscoveryPathSetting());
		// The first read takes the legacy setting, and a second read finds nothing.
		assertNull(RTSCProductDiscoveryManager.INSTANCE.getLegacyProductDiscoveryPathSetting());
	}
}
