package org.eclipse.rtsc.project.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.build.BuildPreferences;
import com.ti.common.project.core.products.ProductReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.rtsc.xdctools.managedbuild.core.RTSCManagedBuildCorePlugin;
import org.eclipse.rtsc.xdctools.managedbuild.core.TestHost;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDiscoveryManager;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** Jobs 2 and 3: the RTSC preferences and what they contribute to the host's build preferences. */
class RTSCProjectCorePreferencesTest {
	/**
	 * The XDCtools site made once for the class; its packages folder is the expected source lookup
	 * entry.
	 */
	private static File xdctools;

	@BeforeAll
	static void start() throws Exception {
		File sites = new File(TestHost.folder(), "sites");
		// The folder suffix and version as written on disk; this site's version reads back as
		// 3.32.0.6.
		xdctools = TestHost.xdctoolsSite(sites, "3_32_00_06", "3.32.0.06");
		TestHost.installAndStart(sites);
	}

	@Test
	void storesReadsAndClearsEachPreference() {
		RTSCProjectCorePreferences.setXDCVersion(Version.parse("3.32.0.6"));
		assertEquals(Version.parse("3.32.0.6"), RTSCProjectCorePreferences.getXDCVersion());
		// Null clears the stored version, so the getter then returns null rather than a default.
		RTSCProjectCorePreferences.setXDCVersion(null);
		assertNull(RTSCProjectCorePreferences.getXDCVersion());

		RTSCProjectCorePreferences.setRTSCTarget("ti.targets.elf.C28");
		RTSCProjectCorePreferences.setRTSCPlatform("ti.platforms.tms320x28:TMS320C2808");
		assertEquals("ti.targets.elf.C28", RTSCProjectCorePreferences.getRTSCTarget());
		assertEquals("ti.platforms.tms320x28:TMS320C2808", RTSCProjectCorePreferences.getRTSCPlatform());
		// An empty string clears the target, as null clears the version.
		RTSCProjectCorePreferences.setRTSCTarget("");
		assertNull(RTSCProjectCorePreferences.getRTSCTarget());

		RTSCProjectCorePreferences.setXDCPath(Arrays.asList("/a", "/b"));
		assertEquals(Arrays.asList("/a", "/b"), RTSCProjectCorePreferences.getXDCPath());
		// Writes the raw preference directly to show how the getter parses it: " /a; /b;;/c;"
		// splits into " /a", " /b", "", "/c" and a trailing empty part, and keeping only the
		// trimmed non-empty parts gives /a, /b, /c.
		InstanceScope.INSTANCE.getNode(RTSCManagedBuildCorePlugin.PLUGIN_ID).put("XDC_PATH", " /a; /b;;/c;");
		assertEquals(Arrays.asList("/a", "/b", "/c"), RTSCProjectCorePreferences.getXDCPath());
		RTSCProjectCorePreferences.setXDCPath(Collections.<String>emptyList());
		assertTrue(RTSCProjectCorePreferences.getXDCPath().isEmpty());

		Map<String, Integer> inactive = new LinkedHashMap<String, Integer>();
		inactive.put("/repoA", 2);
		// The round trip is expected to keep the entry whose value is null rather than drop it.
		inactive.put("/repoB", null);
		RTSCProjectCorePreferences.setInactiveRepositories(inactive);
		assertEquals(inactive, RTSCProjectCorePreferences.getInactiveRepositories());

		ProductReference bios = new ProductReference(RTSCProductType.ID_SYSBIOS, Version.parse("6.76.3.1"));
		RTSCProjectCorePreferences.setProducts(Collections.singleton(bios));
		assertEquals(Collections.singleton(bios), RTSCProjectCorePreferences.getProducts());
		RTSCProjectCorePreferences.setProducts(Collections.<ProductReference>emptySet());
		assertTrue(RTSCProjectCorePreferences.getProducts().isEmpty());

		RTSCProjectCorePreferences.setPreviouslyDiscoveredSites(Collections.singleton(xdctools));
		// The getter returns absolute files, so the expected set uses the absolute form of the
		// site.
		assertEquals(Collections.singleton(xdctools.getAbsoluteFile()), RTSCProjectCorePreferences.getPreviouslyDiscoveredSites());
		RTSCProjectCorePreferences.setPreviouslyDiscoveredSites(Collections.<File>emptySet());
		assertTrue(RTSCProjectCorePreferences.getPreviouslyDiscoveredSites().isEmpty());
	}

	@Test
	void contributesProductsAndTheSourceLookupPathToTheBuildPreferences() {
		IPath packages = Path.fromOSString(xdctools.getPath()).append("packages");
		RTSCProjectCorePreferences.setXDCPath(Arrays.asList("/repo"));
		// without an XDCtools version, the highest one gives the packages folder
		assertEquals(Arrays.asList(new Path("/repo"), packages), List.copyOf(BuildPreferences.getProductSourceLookupPath()));

		ProductReference bios = new ProductReference(RTSCProductType.ID_SYSBIOS, Version.parse("6.76.3.1"));
		RTSCProjectCorePreferences.setProducts(Collections.singleton(bios));
		// With no XDCtools version chosen, only the stored products are contributed.
		assertEquals(Collections.singleton(bios), BuildPreferences.getProducts());
		RTSCProjectCorePreferences.setXDCVersion(Version.parse("3.32.0.6"));
		// Once a version is set, the discovered XDCtools product of that version is added to the
		// stored products; the LinkedHashSet only builds the expected set, since set equality
		// ignores order.
		assertEquals(new LinkedHashSet<ProductReference>(Arrays.asList(bios, new ProductReference(RTSCProductDiscoveryManager.INSTANCE
				.getProduct(RTSCProductDiscoveryManager.XDC_PRODUCT_TYPE, Version.parse("3.32.0.6"))))), BuildPreferences.getProducts());
		// No discovered XDCtools has version 4.0, so no packages folder is added and only the user
		// path remains.
		RTSCProjectCorePreferences.setXDCVersion(Version.parse("4.0"));
		assertEquals(Collections.singleton(new Path("/repo")), BuildPreferences.getProductSourceLookupPath());
	}

	@Test
	void keepsThePreferencesForTheNextStart() throws Exception {
		RTSCProjectCorePreferences.setRTSCTarget("ti.targets.elf.C66");
		Bundle plugin = RTSCManagedBuildCorePlugin.getDefault().getBundle();
		plugin.stop(); // as the IDE's exit stops it
		// The assertion reads the file itself, so it proves the value reached disk and is not just
		// held in memory.
		plugin.start();
		Properties saved = new Properties();
		// Instance-scope preferences are stored under the host's workspace metadata, in a file
		// named after the plug-in id.
		try (InputStream in = new FileInputStream(new File(TestHost.folder(),
				"host/instance/.metadata/.plugins/org.eclipse.core.runtime/.settings/" + RTSCManagedBuildCorePlugin.PLUGIN_ID + ".prefs"))) {
			saved.load(in);
		}
		assertEquals("ti.targets.elf.C66", saved.getProperty("RTSC_TARGET"));
	}
}
