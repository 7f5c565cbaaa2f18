/*
 * Checks that the managed-build core plug-in is active, declares its extension points and content
 * types, and loads product types and product definitions from the extension registry. The one-time
 * setup starts the shared host and then installs three versions of a plug-in that all contribute
 * the same product type id, so the tests can see which contribution is kept. Definitions are
 * checked through the plug-in and through the discovery manager, whose version lookup picks a
 * definition by its supported range. Every test reads plug-in state that exists only after the
 * setup has run.
 */
package org.eclipse.rtsc.xdctools.managedbuild.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.common.project.core.Version;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDefinition;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDiscoveryManager;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductType;
import org.eclipse.rtsc.xdctools.ui.VersionedDelegateFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** Job 1: the plug-in starts and loads product types and definitions. */
class RTSCManagedBuildCorePluginTest {

	@BeforeAll
	static void start() throws Exception {
		// The host must be running first: the installs below reach the framework through the
		// plug-in's bundle context.
		TestHost.start();
		// versions of a product plug-in that all define one product type: the newer replaces the older, an older one does not
		installTypeContributor("1.0.0", "Widgets 1");
		installTypeContributor("2.0.0", "Widgets 2");
		// The install order is 1.0, 2.0, then 1.5, so if the last install won the name would be
		// "Widgets 1.5"; the expected "Widgets 2" shows that the version decides.
		installTypeContributor("1.5.0", "Widgets 1.5");
	}

	/**
	 * Each copy declares the Widgets type with space-containing macro names, an upper-case "TRUE"
	 * flag and a deprecated list holding an empty entry and the current root name. It also
	 * declares a definition for an undefined type id, which the definition test expects to be
	 * skipped.
	 */
	private static void installTypeContributor(String version, String typeName) throws Exception {
		String name = "acme.widgets.product_" + version;
		File dir = TestHost.bundle(new File(TestHost.folder(), name), name, version, "<?xml version=\"1.0\"?><?eclipse version=\"3.4\"?><plugin>"
				+ "<extension point=\"org.eclipse.rtsc.xdctools.managedbuild.core.rtscProductTypes\"><productType id=\"com.acme.Widgets\" name=\""
				+ typeName + "\" folderPrefix=\"widgets_\" rootMacroName=\"widgets root\" deprecatedRootMacroNames=\"old root;WIDGETS_ROOT;\""
				+ " repoMacroName=\"widgets repos\" requiresExplicitDefinition=\"TRUE\"/></extension>"
				+ "<extension point=\"org.eclipse.rtsc.xdctools.managedbuild.core.rtscProductDefinitions\">"
				+ "<productDefinition productTypeId=\"com.acme.Unknown\" version=\"1.0\"/></extension></plugin>");
		// The "reference:" location installs the bundle in place from its folder, and starting it
		// puts it in the active state.
		RTSCManagedBuildCorePlugin.getDefault().getBundle().getBundleContext().installBundle("reference:" + dir.toURI()).start();
	}

	@Test
	void startsAndDeclaresItsExtensionPoints() {
		assertEquals(Bundle.ACTIVE, RTSCManagedBuildCorePlugin.getDefault().getBundle().getState());
		for (String point : new String[] { "rtscProductTypes", "rtscProductDefinitions", "rtscUtilsServer", "rtscProducts",
				"extensionSiteDiscoveryDelegate" }) {
			// Each point id is the plug-in id, a dot and the simple name; passing the name as the
			// message reports which one is absent.
			assertNotNull(Platform.getExtensionRegistry().getExtensionPoint(RTSCManagedBuildCorePlugin.PLUGIN_ID + '.' + point), point);
		}
		// Content types are looked up by file name alone, so any name ending in the extension,
		// here "app.", must resolve to the plug-in's content type.
		assertEquals(RTSCManagedBuildCoreConstants.CONTENT_TYPE__CFG,
				Platform.getContentTypeManager().findContentTypeFor("app." + RTSCManagedBuildCoreConstants.FILE_EXTENSION_CFG).getId());
		assertEquals(RTSCManagedBuildCoreConstants.CONTENT_TYPE__TCF,
				Platform.getContentTypeManager().findContentTypeFor("app." + RTSCManagedBuildCoreConstants.FILE_EXTENSION_TCF).getId());
	}

	@Test
	void loadsProductTypesAndTheNewerContributorRedefinesOne() {
		RTSCManagedBuildCorePlugin plugin = RTSCManagedBuildCorePlugin.getDefault();
		assertEquals("xdctools_", plugin.getProductType(RTSCProductType.ID_XDC).getFolderPrefix());
		assertEquals("bios_", plugin.getProductType(RTSCProductType.ID_SYSBIOS).getFolderPrefix());
		// Two types share the "bios_" prefix, so a folder prefix alone cannot tell their sites
		// apart.
		assertEquals("bios_", plugin.getProductType(RTSCProductType.ID_DSPBIOS).getFolderPrefix());
		assertTrue(plugin.getAllProductTypes().contains(RTSCProductDiscoveryManager.XDC_PRODUCT_TYPE));

		RTSCProductType widgets = plugin.getProductType("com.acme.Widgets");
		assertEquals("Widgets 2", widgets.getName());
		// "widgets root" is expected back upper-cased with the space turned into an underscore.
		assertEquals("WIDGETS_ROOT", widgets.getRootMacroName());
		// Of "old root;WIDGETS_ROOT;", only OLD_ROOT remains: the empty entry and the one equal to
		// the current root name are dropped.
		assertEquals(Collections.singleton("OLD_ROOT"), widgets.getDeprecatedRootMacroNames());
		assertEquals("WIDGETS_REPOS", widgets.getRepoMacroName());
		assertTrue(widgets.requiresExplicitDefinition());
		// An unknown id yields null rather than an exception.
		assertNull(plugin.getProductType("com.acme.None"));
	}

	@Test
	void loadsProductDefinitionsWithTheirVersionAttributes() {
		RTSCManagedBuildCorePlugin plugin = RTSCManagedBuildCorePlugin.getDefault();
		RTSCProductDiscoveryManager manager = RTSCProductDiscoveryManager.INSTANCE;
		RTSCProductType xdc = plugin.getProductType(RTSCProductType.ID_XDC);
		RTSCProductType sysbios = plugin.getProductType(RTSCProductType.ID_SYSBIOS);
		RTSCProductType dspbios = plugin.getProductType(RTSCProductType.ID_DSPBIOS);

		Set<RTSCProductDefinition> xdcDefinitions = plugin.getProductDefinitions(xdc);
		assertEquals(1, xdcDefinitions.size());
		assertTrue(xdcDefinitions.iterator().next().getDelegateFactory() instanceof VersionedDelegateFactory);
		// The SYS/BIOS definition has no delegate factory, unlike the XDC one.
		assertNull(plugin.getProductDefinitions(sysbios).iterator().next().getDelegateFactory());
		// the definitions of an undefined type are skipped, the others load
		assertEquals(3, plugin.getAllProductDefinitions().size());
		// A type with no definitions yields null, not an empty set.
		assertNull(plugin.getProductDefinitions(plugin.getProductType("com.acme.Widgets")));

		// supportsNewerVersions: any newer version
		assertEquals(Version.parse("3.0"), manager.getProductDefinitionVersion(xdc, Version.parse("4.1")));
		// 2.5 is older than the 3.0 definition, so nothing supports it.
		assertNull(manager.getProductDefinitionVersion(xdc, Version.parse("2.5")));
		// supportsNewerVersionsUpto: newer versions up to 7.0
		assertEquals(Version.parse("6.0"), manager.getProductDefinitionVersion(sysbios, Version.parse("7.0")));
		// 7.1 lies beyond the 7.0 upper bound, while 7.0 itself still matches 6.0.
		assertNull(manager.getProductDefinitionVersion(sysbios, Version.parse("7.1")));
		// neither: the same major version only
		assertEquals(Version.parse("5.0"), manager.getProductDefinitionVersion(dspbios, Version.parse("5.41")));
		// 6.1 has a different major version from the 5.0 definition.
		assertNull(manager.getProductDefinitionVersion(dspbios, Version.parse("6.1")));
	}
}
