/*
 * Covers the headless and IDE start of the host and product rediscovery, in @Order sequence over a
 * shared p2 profile. Setup runs a separate host once, with the legacy discovery path argument,
 * over a folder holding an XDCtools site and a SYS/BIOS 6.83 site. It then deletes the 6.83 site
 * and starts the test host, so the first test sees what that run installed and what the clean-up
 * must undo. Later tests check argument parsing and the failure exit code, the IDE start's own
 * discovery path and profile tag, and rediscovery of a newly added folder.
 */
package org.eclipse.rtsc.project.core.extdiscovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.core.internal.headless.Host;
import com.ti.common.project.core.products.ProductDiscoveryManager;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.rtsc.xdctools.managedbuild.core.TestHost;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDiscoveryManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 6 (clean-up), 7 and 8: headless and IDE start, clean-up of deleted sites, rediscovery. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RTSCInitializationParticipantsTest {
	private static File sites;
	private static File older;
	/**
	 * Result of the separate host run made in setup, giving its exit code and output.
	 */
	private static TestHost.Run firstRun;

	@BeforeAll
	static void start() throws Exception {
		sites = new File(TestHost.folder(), "sites");
		TestHost.xdctoolsSite(sites, "3_32_00_06", "3.32.0.06");
		// A SYS/BIOS 6.76 site outside the sites folder, installed only by the first test.
		older = TestHost.biosSite(new File(TestHost.folder(), "older"), "6_76_03_01", "6.76.3.01");
		File deleted = TestHost.biosSite(sites, "6_83_00_18", "6.83.0.18");
		firstRun = TestHost.runHost(RTSCHeadlessInitializationParticipant.LEGACY_ARG__PRODUCT_DISCOVERY_PATH, sites.getPath());
		// Deleting the 6.83 site after that run, and before this host starts, leaves an installed
		// site whose files are gone.
		deleteTree(deleted);
		TestHost.start();
	}

	/**
	 * Deletes children before their folder, since File.delete fails on a non-empty folder; a
	 * failed delete is not reported.
	 */
	private static void deleteTree(File file) {
		// listFiles returns null for a plain file, which ends the recursion there.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}


	@Test
	@Order(1)
	void headlessStartInstallsThenCleansUpDeletedSitesAfterTheRestart() throws Exception {
		assertEquals(0, firstRun.exitCode());
		assertTrue(firstRun.output().contains("Discovered new extension-site: " + new File(sites, "xdctools_3_32_00_06")), firstRun.output());
		// Besides the discovered site, the output must say that a restart is needed after the
		// install.
		assertTrue(firstRun.output().contains("restart needed"));
		// the restarted host has the product plug-ins that p2 installed
		assertNotNull(Platform.getBundle("org.eclipse.rtsc.xdctools.product_3.32.0.06"));
		assertTrue(TestHost.inProfile("com.ti.rtsc.bios.product_6.83.0.18"));
		// the next highest SYS/BIOS, installed from outside the discovery path (so only the clean-up reinstalls it), out of the profile
		RTSCProductDiscoveryManager.INSTANCE.install(Collections.singleton(Path.fromOSString(older.getParent())), null, null);
		RTSCProductDiscoveryManager.INSTANCE.refresh(null);
		// Taking 6.76 out of the profile makes the clean-up's reinstall visible.
		TestHost.removeFromProfile("com.ti.rtsc.bios.product_6.76.3.01");
		assertFalse(TestHost.inProfile("com.ti.rtsc.bios.product_6.76.3.01"));

		// A headless run with no arguments is expected to run the clean-up: the deleted 6.83 site
		// leaves the profile and 6.76, the next highest, comes back.
		assertEquals(0, Host.run(new String[0]));
		assertFalse(TestHost.inProfile("com.ti.rtsc.bios.product_6.83.0.18"));
		assertTrue(TestHost.inProfile("com.ti.rtsc.bios.product_6.76.3.01"));
		// The installed sites are expected to be exactly the XDCtools site and the older SYS/BIOS
		// site; the LinkedHashSet only builds the expected set.
		assertEquals(new LinkedHashSet<File>(Arrays.asList(new File(sites, "xdctools_3_32_00_06"), older)),
				ExtensionSiteDiscoveryManager.INSTANCE.getInstalledSites());
	}

	@Test
	@Order(2)
	void headlessParticipantReadsItsArgumentsAndReportsFailures() throws Exception {
		// Other arguments are skipped and empty entries between semicolons are dropped, so
		// "/a;;/b" gives /a and /b.
		assertEquals(new LinkedHashSet<>(Arrays.asList(new Path("/a"), new Path("/b"))), new RTSCHeadlessInitializationParticipant()
				.getLegacyProductDiscoveryPathArgument(new String[] { "-rtsc.allowLegacyProducts", "-rtsc.productDiscoveryPath", "/a;;/b" }));
		// The option with no value after it gives null rather than an empty set.
		assertNull(new RTSCHeadlessInitializationParticipant().getLegacyProductDiscoveryPathArgument(new String[] { "-rtsc.productDiscoveryPath" }));

		// a site whose feature needs a plug-in that is nowhere cannot be installed
		File broken = new File(TestHost.folder(), "broken");
		TestHost.xdctoolsSite(broken, "3_40_00_01", "3.40.0.01");
		// Overwrites the generated feature.xml with one that imports a plug-in that exists
		// nowhere, so p2 cannot resolve the install.
		TestHost.write(new File(broken, "xdctools_3_40_00_01/eclipse/features/org.eclipse.rtsc.xdctools.product_3.40.0.01/feature.xml"),
				"<feature id=\"org.eclipse.rtsc.xdctools.product_3.40.0.01\" version=\"3.40.0.01\"><requires><import plugin=\"no.such.plugin\"/></requires></feature>");
		// run reports the failure as EXIT_ERROR rather than throwing, and afterwards
		// ignoreLegacyProducts is expected to be false.
		assertEquals(RTSCHeadlessInitializationParticipant.EXIT_ERROR, new RTSCHeadlessInitializationParticipant().run(
				Collections.singleton(Path.fromOSString(broken.getPath())), null, false, null, new String[0]));
		assertFalse(ExtensionSiteDiscoveryManager.INSTANCE.ignoreLegacyProducts);
	}

	@Test
	@Order(3)
	void ideStartAddsItsDiscoveryPathAndInstallsTheSitesThere() throws Exception {
		File more = new File(TestHost.folder(), "more");
		TestHost.biosSite(more, "6_90_00_01", "6.90.0.01");
		// The -ide start takes its own discovery path and profile tag; the tag must end up as the
		// p2 state tag of the resulting profile.
		Host.run(new String[] { "-ide", "-rtsc.productDiscoveryPath", more.getPath(), "-ccs.profileTag", "IDE start" });

		assertTrue(ProductDiscoveryManager.INSTANCE.getProductDiscoveryPath().contains(Path.fromOSString(more.getPath())));
		assertTrue(TestHost.inProfile("com.ti.rtsc.bios.product_6.90.0.01"));
		CommonCorePlugin.P2Context p2 = CommonCorePlugin.getDefault().getCurrentP2Context();
		assertEquals("IDE start", p2.profileRegistry.getProfileStateProperties(p2.profile.getProfileId(), p2.profile.getTimestamp())
				.get("org.eclipse.equinox.p2.state.tag"));
	}

	@Test
	@Order(4)
	void rediscoveryInstallsTheSitesThatAreReady() throws Exception {
		File later = new File(TestHost.folder(), "later");
		TestHost.biosSite(later, "6_91_00_01", "6.91.0.01");
		ProductDiscoveryManager.INSTANCE.addToDiscoveryPath(Collections.singleton(Path.fromOSString(later.getPath())), null);

		// Rediscovery is expected to install the site found in the newly added folder without a
		// separate install call.
		RTSCProductDiscoveryManager.INSTANCE.rediscover(null, false);
		assertTrue(ExtensionSiteDiscoveryManager.INSTANCE.getInstalledSites().contains(new File(later, "bios_6_91_00_01")));
	}
}
