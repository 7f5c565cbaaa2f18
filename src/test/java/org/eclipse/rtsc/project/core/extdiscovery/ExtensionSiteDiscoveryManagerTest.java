/*
 * Drives ExtensionSiteDiscoveryManager and RTSCProductDiscoveryManager through one discovery,
 * install and uninstall cycle over a shared sites folder. The tests run in @Order sequence because
 * each one builds on the p2 profile and site registry left by the one before. Setup creates one
 * XDCtools site, two SYS/BIOS sites, a site whose product type only its plugin.xml names, a
 * legacy-format site and a folder that is not a site, then adds the folder to the discovery path.
 * The tests check discovery first, then the XDCtools dependency errors and the p2 install. After
 * that come an uninstall that falls back to the next SYS/BIOS version, the refusal of a signed
 * site, and a pending registry change.
 */
package org.eclipse.rtsc.project.core.extdiscovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.products.reader.ProductDescriptor;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.rtsc.project.core.RTSCProjectCoreMessages;
import org.eclipse.rtsc.xdctools.managedbuild.core.TestHost;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDescriptor;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDiscoveryManager;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 4, 5 and 6: extension sites discovered, installed through p2 and uninstalled. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExtensionSiteDiscoveryManagerTest {
	/**
	 * Sites created in setup and compared as File keys in every test, so they must equal the keys
	 * the manager returns.
	 */
	private static File sites;
	private static File xdctools;
	private static File bios676;
	private static File bios683;
	private static File widgets;
	private static File legacy;

	@BeforeAll
	static void start() throws Exception {
		sites = new File(TestHost.folder(), "sites");
		xdctools = TestHost.xdctoolsSite(sites, "3_32_00_06", "3.32.0.06");
		bios676 = TestHost.biosSite(sites, "6_76_03_01", "6.76.3.01");
		bios683 = TestHost.biosSite(sites, "6_83_00_18", "6.83.0.18");
		widgets = TestHost.site(new File(sites, "widgets"), "com.acme.widgets", "2.0.0",
				TestHost.productPluginXml("com.acme.Widgets", "Widgets", "2.0", ">"));
		// The legacy site is built by hand: an .eclipseextension marker and a plug-in folder, with
		// no features folder as TestHost.site creates.
		legacy = new File(sites, "legacy");
		TestHost.write(new File(legacy, "eclipse/.eclipseextension"), "id=legacy\n");
		TestHost.write(new File(legacy, "eclipse/plugins/com.acme.legacy/plugin.xml"),
				TestHost.productPluginXml("com.acme.Legacy", "Legacy", "1.5", ">"));
		// A folder holding only a bare plugin.xml must not count as a site, so discovery is
		// expected to leave it out.
		TestHost.write(new File(sites, "not_a_site/eclipse/plugins/x/plugin.xml"), "<plugin/>");
		TestHost.start();
		// Added once for the class; every later discovery and install call scans this folder.
		RTSCProductDiscoveryManager.INSTANCE.addToDiscoveryPath(Collections.singleton(Path.fromOSString(sites.getPath())), null);
	}

	private static ExtensionSiteDiscoveryManager manager() {
		return ExtensionSiteDiscoveryManager.INSTANCE;
	}

	/** @return the status of each discovered product descriptor, by its id and version */
	private static Map<String, ProductDescriptor.Status> descriptorStatuses() {
		Map<String, ProductDescriptor.Status> statuses = new HashMap<String, ProductDescriptor.Status>();
		for (ProductDescriptor descriptor : RTSCProductDiscoveryManager.INSTANCE.getAllDiscoveredProductDescriptors()) {
			statuses.put(descriptor.id + ' ' + descriptor.version, descriptor.status);
		}
		return statuses;
	}


	@Test
	@Order(1)
	void discoversAndClassifiesSites() throws Exception {
		// Nothing is installed yet, so every real site, the legacy one included, is newly
		// discovered and appears in all three maps alike.
		Map<File, ExtensionSite> all = manager().discoverExtensionSites_all(null);
		assertEquals(new HashSet<File>(Arrays.asList(xdctools, bios676, bios683, widgets, legacy)), all.keySet());

		ExtensionSite xdc = all.get(xdctools);
		assertFalse(xdc.isInstalled());
		assertFalse(xdc.isLegacyFormat());
		assertTrue(xdc.isNewlyDiscovered());
		assertEquals(RTSCProductType.ID_XDC, xdc.getProductTypeId());
		assertEquals(Version.parse("3.32.0.6"), xdc.getProductVersion());
		assertEquals("org.eclipse.rtsc.xdctools", xdc.getShortenedProductFeatureId());
		assertNull(xdc.getWarning());

		assertEquals(RTSCProductType.ID_SYSBIOS, all.get(bios676).getProductTypeId());
		// a type that only the product plug-in's plugin.xml names
		assertEquals("com.acme.Widgets", all.get(widgets).getProductTypeId());
		assertEquals("Widgets", all.get(widgets).getProductTypeName());
		assertEquals(Version.parse("2.0"), all.get(widgets).getProductVersion());
		assertTrue(all.get(legacy).isLegacyFormat());
		// A legacy site gets a warning but is still discovered.
		assertEquals(RTSCProjectCoreMessages.extensionSite_warning_legacyProduct, all.get(legacy).getWarning());
		assertEquals("com.acme.Legacy", all.get(legacy).getProductTypeId());

		assertEquals(all.keySet(), manager().discoverExtensionSites_available(null).keySet());
		assertEquals(all.keySet(), manager().discoverExtensionSites_ready(null).keySet());
		// Sites of one type are expected in ascending version order, 6.76 before 6.83, since the
		// lists are compared in order.
		assertEquals(Arrays.asList(bios676, bios683), Arrays.asList(manager().findAllDiscoveredExtensionSites(RTSCProductType.ID_SYSBIOS)
				.stream().map(s -> s.location).toArray()));
		Map<String, ProductDescriptor.Status> statuses = descriptorStatuses();
		// One descriptor for each of the five sites, all still DISCOVERED before any install.
		assertEquals(5, statuses.size());
		assertEquals(Collections.singleton(ProductDescriptor.Status.DISCOVERED), new HashSet<ProductDescriptor.Status>(statuses.values()));
		ProductReference missing = new ProductReference(RTSCProductType.ID_SYSBIOS, Version.parse("6.83.0"));
		assertEquals(Collections.singletonMap(missing, bios683), RTSCProductDiscoveryManager.INSTANCE.resolveMissingProducts(Collections.singleton(missing)));
	}

	@Test
	@Order(2)
	void requiresXDCtoolsInTheGroupOrInstalled() throws Exception {
		Map<File, ExtensionSite> all = manager().discoverExtensionSites_all(null);
		ExtensionSite bios = all.get(bios676);
		// A SYS/BIOS site on its own is an error because no XDCtools is in the group or installed
		// yet; the expected text fills {0} with 3.25.1.65.
		assertEquals(RTSCProjectCoreMessages.extensionSite_error_noXDCProduct.replace("{0}", "3.25.1.65"),
				bios.getError(Collections.singleton(bios)));
		// Putting the 3.32 XDCtools site in the same group clears the error.
		assertNull(bios.getError(Arrays.asList(bios, all.get(xdctools))));
		assertEquals(RTSCProjectCoreMessages.extensionSite_error_legacyProduct.replace("{0}", "3.25.1.65"),
				all.get(legacy).getError(Collections.singleton(all.get(legacy))));
		// An XDCtools 3.20 site made outside the sites folder, so discovery never sees it; it is
		// checked directly through a new ExtensionSite.
		File oldXdc = TestHost.xdctoolsSite(TestHost.folder(), "3_20_00_01", "3.20.0.01");
		ExtensionSite old = new ExtensionSite(oldXdc, CommonCorePlugin.getDefault().getCurrentP2Context());
		assertEquals(RTSCProjectCoreMessages.extensionSite_error_legacyXDCProduct.replace("{0}", "3.25.1.65"),
				old.getError(Collections.singleton(old)));
	}

	@Test
	@Order(3)
	void installsTheFeaturesOfNewSitesThroughP2() throws Exception {
		Set<IPath> path = Collections.singleton(Path.fromOSString(sites.getPath()));
		// install returns true here because there are new sites; the same call at the end of this
		// test returns false.
		assertTrue(RTSCProductDiscoveryManager.INSTANCE.install(path, null, null));

		// Every site but the legacy one is installed; the legacy site is still available
		// afterwards.
		Set<File> installed = new HashSet<File>(Arrays.asList(xdctools, bios676, bios683, widgets));
		assertEquals(installed, manager().getInstalledSites());
		assertTrue(TestHost.inProfile("org.eclipse.rtsc.xdctools.product_3.32.0.06"));
		CommonCorePlugin.P2Context p2 = CommonCorePlugin.getDefault().getCurrentP2Context();
		assertEquals(installed, ExtensionSiteRegistry.load(p2).getRegisteredSites());
		// The tag is read from the profile state at the profile's current timestamp, which is the
		// state the install left.
		String tag = p2.profileRegistry.getProfileStateProperties(p2.profile.getProfileId(), p2.profile.getTimestamp())
				.get("org.eclipse.equinox.p2.state.tag");
		assertTrue(tag.startsWith("Installed ") && tag.contains("org.eclipse.rtsc.xdctools:3.32.0.06"), tag);
		// A new ExtensionSite for the same folder, read against the current p2 context, also
		// reports installed.
		assertTrue(new ExtensionSite(xdctools, p2).isInstalled());

		assertEquals(Collections.singleton(legacy), manager().discoverExtensionSites_available(null).keySet());
		Map<String, ProductDescriptor.Status> statuses = descriptorStatuses();
		// Installing moves a descriptor from DISCOVERED to READY; the legacy product, not
		// installed, stays DISCOVERED.
		assertEquals(ProductDescriptor.Status.READY, statuses.get(RTSCProductType.ID_XDC + " 3.32.0.6"));
		assertEquals(ProductDescriptor.Status.DISCOVERED, statuses.get("com.acme.Legacy 1.5"));
		// nothing new to install
		assertFalse(RTSCProductDiscoveryManager.INSTANCE.install(path, null, null));
	}

	@Test
	@Order(4)
	void uninstallsAProductAndReinstallsTheNextHighestVersion() throws Exception {
		// Refreshes so the product lists reflect the install done by the previous test.
		RTSCProductDiscoveryManager.INSTANCE.refresh(null);
		RTSCProductType sysbios = RTSCProductDiscoveryManager.INSTANCE.getProductTypes().stream()
				.filter(t -> t.getId().equals(RTSCProductType.ID_SYSBIOS)).findFirst().get();
		// The first product of the type is expected to be the highest version, the 6.83 site.
		RTSCProductDescriptor highest = RTSCProductDiscoveryManager.INSTANCE.getProducts(sysbios).iterator().next();
		assertEquals(Path.fromOSString(bios683.getPath()), highest.getLocation());

		// Removing 6.76 from the profile first shows that uninstalling 6.83 puts the next highest
		// version back into the profile, not merely leaves it there.
		TestHost.removeFromProfile("com.ti.rtsc.bios.product_6.76.3.01");
		assertFalse(TestHost.inProfile("com.ti.rtsc.bios.product_6.76.3.01"));
		assertTrue(RTSCProductDiscoveryManager.INSTANCE.uninstall(Collections.<IProduct>singleton(highest), null));
		// The 6.83 site leaves the installed set and its feature leaves the profile, while 6.76 is
		// back in both.
		assertFalse(manager().getInstalledSites().contains(bios683));
		assertTrue(manager().getInstalledSites().contains(bios676));
		assertFalse(TestHost.inProfile("com.ti.rtsc.bios.product_6.83.0.18"));
		assertTrue(TestHost.inProfile("com.ti.rtsc.bios.product_6.76.3.01"));
		// An empty set uninstalls nothing and returns false.
		assertFalse(RTSCProductDiscoveryManager.INSTANCE.uninstall(Collections.<IProduct>emptySet(), null));
	}

	@Test
	@Order(5)
	void refusesASiteSignedByAnUntrustedCertificate() throws Exception {
		// A separate folder, so no earlier site takes part in this install.
		File signedSites = new File(TestHost.folder(), "signed");
		File gadgets = TestHost.site(new File(signedSites, "gadgets"), "com.acme.gadgets", "1.0.0",
				TestHost.productPluginXml("com.acme.Gadgets", "Gadgets", "1.0", ">"));
		// Only the feature folder is signed, with a newly generated self-signed certificate.
		sign(new File(gadgets, "eclipse/features/com.acme.gadgets.product_1.0.0"));
		Set<IPath> path = Collections.singleton(Path.fromOSString(signedSites.getPath()));
		// install throws OperationCanceledException instead of returning, and neither the profile
		// nor the installed sites change.
		assertThrows(OperationCanceledException.class, () -> RTSCProductDiscoveryManager.INSTANCE.install(path, null, null));
		assertFalse(TestHost.inProfile("com.acme.gadgets.product_1.0.0"));
		assertFalse(manager().getInstalledSites().contains(gadgets));
	}

	@Test
	@Order(6)
	void appliesASiteRegisteredThenUnregisteredInOneChangeAsUnregistered() throws Exception {
		// Loads the registry fresh from the current p2 context.
		ExtensionSiteRegistry registry = ExtensionSiteRegistry.load(CommonCorePlugin.getDefault().getCurrentP2Context());
		PendingExtensionSiteRegistryChange change = registry.newPendingChange();
		// Register and unregister of the same site are queued in one pending change; nothing
		// reaches the registry until apply, after which the site is expected not to be registered.
		change.registerSite(legacy, registry.getInstalledFeatures(xdctools));
		change.unregisterSites(Collections.singleton(legacy));
		change.apply();
		assertFalse(registry.getRegisteredSites().contains(legacy));
	}

	/** Signs the files of a folder with a new self-signed certificate, as jarsigner signs a jar of them. */
	private static void sign(File dir) throws Exception {
		// The keystore and jar sit in the test folder, outside the folder being signed, so the jar
		// built from that folder cannot include them.
		File keystore = new File(TestHost.folder(), "signer.p12");
		File jar = new File(TestHost.folder(), "signed.jar");
		// keytool creates a new RSA key pair with a self-signed certificate under the alias acme;
		// jarsigner then uses the same store, password and alias.
		run(null, "keytool", "-genkeypair", "-keystore", keystore.getPath(), "-storepass", "password", "-alias", "acme",
				"-keyalg", "RSA", "-dname", "CN=Acme");
		run(null, "jar", "cf", jar.getPath(), "-C", dir.getPath(), ".");
		run(null, "jarsigner", "-keystore", keystore.getPath(), "-storepass", "password", jar.getPath(), "acme");
		// Extracting the signed jar back into the folder adds its META-INF manifest and signature
		// files next to the original files.
		run(dir, "jar", "xf", jar.getPath());
	}

	/** Runs a tool of the JDK that runs the tests, in the given folder (or this one). */
	private static void run(File dir, String tool, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		// The tool is taken from the bin folder under java.home of the running JVM, so it must be
		// a JDK that ships these tools.
		command.add(Paths.get(System.getProperty("java.home"), "bin", tool).toString());
		command.addAll(Arrays.asList(args));
		// A null directory runs the process in the current folder; any exit code other than 0
		// fails the test.
		assertEquals(0, new ProcessBuilder(command).directory(dir).inheritIO().start().waitFor());
	}
}
