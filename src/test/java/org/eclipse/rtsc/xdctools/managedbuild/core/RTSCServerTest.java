/*
 * Exercises the RTSC server the plug-in hands out: picking a build target from device attributes,
 * merging platforms from product mapping files and package repositories, and passing build
 * profiles, repositories and makefile fragments through. Setup writes an XDCtools site with two
 * build profiles, a product whose default mapping files include a bad pattern, a product that
 * names its own mapping files, a product whose platform file is not JSON, and a loose repository
 * holding one platform package. It installs these in a separate host run, starts the host and
 * keeps the first two products for the target lookups. Tests that set the XDC version preference
 * reset it before they end.
 */
package org.eclipse.rtsc.xdctools.managedbuild.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.ProductReference;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.rtsc.project.core.RTSCProjectCorePreferences;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 12, 13 and 14: targets, platforms and the utils server through the RTSC server. */
class RTSCServerTest {
	private static File sites;
	private static IPath xdctools;
	private static IPath repo;
	private static IProduct sdk;
	private static IProduct sdk2;

	@BeforeAll
	static void start() throws Exception {
		sites = new File(TestHost.folder(), "sites");
		// XDCtools sites are the only products found by folder prefix here; the others declare
		// themselves through product.properties.
		File xdc = TestHost.xdctoolsSite(sites, "3_32_00_06", "3.32.0.06");
		// Empty profile scripts are enough: passesTheUtilsServerThrough expects the names without
		// ".xs", sorted.
		TestHost.write(new File(xdc, "packages/xdc/bld/profiles/release.xs"), "");
		TestHost.write(new File(xdc, "packages/xdc/bld/profiles/debug.xs"), "");
		xdctools = Path.fromOSString(xdc.getPath());
		File sdkDir = new File(sites, "sdk");
		TestHost.write(new File(sdkDir, "product.properties"), "id=com.acme.SDK\nversion=1.0\nrtsc.repositories=[\"source\"]\n");
		// The first entry's device pattern "([" is not a valid regular expression; the later
		// entries are still expected to match, so a bad entry does not stop the lookup.
		TestHost.write(new File(sdkDir, "kernel/tirtos/etc/targets.json"), "[{\"devicePattern\": \"([\", \"packageName\": \"bad\", \"baseTargetName\": \"X\"},"
				+ "{\"deviceFamilyPattern\": \"ARM\", \"devicePattern\": \"TM4C\", \"packageName\": \"ti.targets\", \"baseTargetName\": \"M4F\"},"
				+ "{\"deviceNamePattern\": \"CC13\", \"packageName\": \"gnu.targets.arm\", \"baseTargetName\": \"M3\", \"elf\": \"false\"}]");
		// Three platform mappings: one chosen by target M4F, one for a C28 target and one by
		// device TM4C.
		TestHost.write(new File(sdkDir, "kernel/tirtos/etc/platforms.json"), "[{\"platform\": \"ti.platforms.tiva\", \"target\": \"M4F\"},"
				+ "{\"platform\": \"acme.platforms.board\", \"target\": \"C28\"}, {\"platform\": \"ti.platforms.tiva\", \"device\": \"TM4C\"}]");
		// This package sits in the product's own repository, yet the merged platforms leave it
		// out, because the product's readable mapping file supplies its platforms instead.
		TestHost.write(new File(sdkDir, "source/ti/platforms/hidden/package.xdc"), "");
		File sdk2Dir = new File(sites, "sdk2");
		// This product names its mapping files relative to its root instead of using the default
		// kernel/tirtos/etc location.
		TestHost.write(new File(sdk2Dir, "product.properties"), "id=com.acme.SDK2\nversion=2.0\nrtsc.repositories=[\"packages\"]\n"
				+ "rtsc.targetMappingsFile=etc/t.json\nrtsc.platformMappingsFile=etc/p.json\n");
		TestHost.write(new File(sdk2Dir, "etc/t.json"), "[{\"deviceFamilyPattern\": \"MSP430\", \"packageName\": \"ti.targets.msp430\", \"baseTargetName\": \"MSP430X\"}]");
		// $Board$ is filled from the device property of that name.
		TestHost.write(new File(sdk2Dir, "etc/p.json"), "[{\"platform\": \"ti.platforms.msp430:$Board$\"}]");
		File sdk3Dir = new File(sites, "sdk3");
		TestHost.write(new File(sdk3Dir, "product.properties"), "id=com.acme.SDK3\nversion=3.0\nrtsc.repositories=[\"packages\"]\n");
		// This file cannot be parsed, so the server scans this product's repository instead, as
		// the third platform check expects.
		TestHost.write(new File(sdk3Dir, "kernel/tirtos/etc/platforms.json"), "not a mapping");
		TestHost.write(new File(sdk3Dir, "packages/ti/platforms/served/package.xdc"), "");
		// Walking up from package.xdc: custom, platforms and ti are parents, and the last
		// getParent gives the "repo" folder itself, the repository root.
		repo = Path.fromOSString(TestHost.write(new File(TestHost.folder(), "repo/ti/platforms/custom/package.xdc"), "").getParentFile()
				.getParentFile().getParentFile().getParent());
		// Discovery runs in its own JVM, and only the host started afterwards sees the installed
		// products.
		TestHost.installAndStart(sites);
		// Each of these types has exactly one product in the sites folder, so the first is the one
		// wanted.
		sdk = ProductDiscoveryManager.INSTANCE.getProducts(ProductDiscoveryManager.INSTANCE.getProductType("com.acme.SDK")).iterator().next();
		sdk2 = ProductDiscoveryManager.INSTANCE.getProducts(ProductDiscoveryManager.INSTANCE.getProductType("com.acme.SDK2")).iterator().next();
	}

	/**
	 * Each call fetches the server from the plug-in again; the last platform check shows that each
	 * fetch starts with an empty cache.
	 */
	private static RTSCServer server() {
		return RTSCManagedBuildCorePlugin.getDefault().getRTSCServer();
	}

	/**
	 * A real device on the TI tool chain with a mutable, empty property map that tests fill in to
	 * steer the lookup.
	 */
	private static ProjectAttributes device(ICommonTypes.DeviceFamily family, String partNumber, ICommonTypes.OutputFormat format) {
		ProjectAttributes attributes = new ProjectAttributes();
		attributes.deviceFamily = family;
		attributes.devicePartNumber = partNumber;
		attributes.outputFormat = format;
		attributes.isDeviceReal = true;
		attributes.toolChain = ICommonTypes.ToolChain.TI;
		attributes.deviceProperties = new HashMap<String, String>();
		return attributes;
	}

	/**
	 * With no XDC version, the target comes from device properties, the two products' mapping
	 * files or the server.
	 */
	private static String target(ProjectAttributes attributes) {
		return server().getTarget(null, Arrays.asList(new ProductReference(sdk2), new ProductReference(sdk)), attributes);
	}

	@Test
	void resolvesTheTargetFromTheDeviceTheProductMappingsOrTheServer() {
		// With no version, products or attributes there is no target.
		assertNull(server().getTarget(null, null, null));
		ProjectAttributes tiva = device(ICommonTypes.DeviceFamily.ARM, "TM4C123GH6PM", ICommonTypes.OutputFormat.ELF);
		// ARM with part TM4C fits the second entry of the first product's file: package ti.targets
		// and base M4F, with "elf." inserted for ELF output.
		assertEquals("ti.targets.elf.M4F", target(tiva));
		tiva.endianness = ICommonTypes.Endianness.BE8;
		// BE8 adds the "_big_endian" suffix.
		assertEquals("ti.targets.elf.M4F_big_endian", target(tiva));
		tiva.outputFormat = ICommonTypes.OutputFormat.COFF;
		tiva.endianness = ICommonTypes.Endianness.LITTLE;
		// COFF output drops the "elf." segment.
		assertEquals("ti.targets.M4F", target(tiva));
		tiva.deviceProperties.put("deviceName", "CC1310");
		// The deviceName property selects the third entry even though the family and part number
		// still fit the second.
		assertEquals("gnu.targets.arm.M3", target(tiva));
		tiva.deviceProperties.put("Core", "M33");
		tiva.deviceProperties.put("rtscTarget", "ti.targets.arm.elf.$Core$");
		// An rtscTarget property wins over every mapping, and its $Core$ is filled from the Core
		// property.
		assertEquals("ti.targets.arm.elf.M33", target(tiva));
		// MSP430 has no mapping in the first product but matches the family-only entry of the
		// second product.
		assertEquals("ti.targets.msp430.MSP430X", target(device(ICommonTypes.DeviceFamily.MSP430, "MSP430F5529", ICommonTypes.OutputFormat.COFF)));

		// the server: a real device by its part number, a custom one by its variant
		ProjectAttributes c2000 = device(ICommonTypes.DeviceFamily.C2000, "TMS320C2808", ICommonTypes.OutputFormat.ELF);
		// No mapping file covers C2000, so the server answers from the part number.
		assertEquals("ti.targets.elf.C28", target(c2000));
		c2000.isDeviceReal = false;
		c2000.deviceVariant = ICommonTypes.DeviceVariant.C28_FPU32;
		RTSCProjectCorePreferences.setXDCVersion(Version.parse("3.25"));
		// The version passed in is used for this call only: afterwards the preference still reads
		// 3.25.
		assertEquals("ti.targets.elf.C28_FPU32", server().getTarget(Version.parse("3.32"), null, c2000));
		assertEquals(Version.parse("3.25"), RTSCProjectCorePreferences.getXDCVersion());
		// Reset so that later tests do not inherit a preferred XDC version.
		RTSCProjectCorePreferences.setXDCVersion(null);
		assertNull(server().getTarget_fromDelegate(null, null));
	}

	@Test
	void mergesPlatformsOfTheProductMappingsAndTheServer() throws Exception {
		ProjectAttributes tiva = device(ICommonTypes.DeviceFamily.ARM, "TM4C123GH6PM", ICommonTypes.OutputFormat.ELF);
		tiva.deviceProperties.put("rtscPlatform", "ti.platforms.tiva:TM4C129");
		// A device's rtscPlatform property is returned as it stands.
		assertEquals("ti.platforms.tiva:TM4C129", server().getPlatform(tiva));
		assertNull(server().getPlatform(null));

		Map<String, String> expected = new LinkedHashMap<String, String>();
		expected.put("ti.platforms.custom", "ti.platforms.custom");
		// The key keeps the $DeviceId$ placeholder, and the value has it filled with the part
		// number.
		expected.put("ti.platforms.tiva:$DeviceId$", "ti.platforms.tiva:TM4C123GH6PM");
		List<IPath> xdcPath = Arrays.asList(sdk.getLocation().append("source"), repo);
		// From the product's file, only the tiva platform is expected for this M4F target, with no
		// C28 platform and no hidden package; the custom platform comes from scanning the loose
		// repository.
		assertEquals(expected, server().getPlatforms(xdctools, "ti.targets.arm.elf.M4F", xdcPath, tiva, null));
		// a repository that cannot be read leaves the product's platforms
		assertEquals(Collections.singletonMap("ti.platforms.tiva:$DeviceId$", "ti.platforms.tiva:$DeviceId$"), server().getPlatforms(xdctools,
				"ti.targets.arm.elf.M4F", Arrays.asList(sdk.getLocation().append("source"), new Path("/no/such/repo")), null, null));
		tiva.deviceProperties.put("Board", "LP");
		// The second product's mapping has no target, so even the target "any" matches it, and
		// $Board$ becomes LP.
		assertEquals(Collections.singletonMap("ti.platforms.msp430:$Board$", "ti.platforms.msp430:LP"),
				server().getPlatforms(xdctools, "any", Collections.singletonList(sdk2.getLocation().append("packages")), tiva, null));

		// a mapping file that cannot be read leaves the product's repositories to the server
		IPath sdk3Packages = sdk.getLocation().removeLastSegments(1).append("sdk3/packages");
		assertEquals(Collections.singletonMap("ti.platforms.served", "ti.platforms.served"),
				server().getPlatforms(xdctools, "any", Collections.singletonList(sdk3Packages), null, null));

		// each hand-out of the server resets its cache
		RTSCServer server = server();
		server.getPlatforms(xdctools, "t", Collections.singletonList(repo), null, null);
		TestHost.write(repo.append("ti/platforms/extra/package.xdc").toFile(), "");
		// The same server instance answers from its cache and misses the package written after its
		// first scan.
		assertFalse(server.getPlatforms(xdctools, "t", Collections.singletonList(repo), null, null).containsKey("ti.platforms.extra"));
		// A fresh fetch scans again and finds it.
		assertTrue(server().getPlatforms(xdctools, "t", Collections.singletonList(repo), null, null).containsKey("ti.platforms.extra"));
	}

	@Test
	void passesTheUtilsServerThrough() {
		ProjectAttributes any = device(ICommonTypes.DeviceFamily.ARM, "X", null);
		// Profile names come from the .xs files in the XDCtools site, in sorted order; with no
		// target the list is empty.
		assertEquals(Arrays.asList("debug", "release"), server().getBuildProfiles(xdctools, "ti.targets.arm.elf.M4F", any));
		assertTrue(server().getBuildProfiles(xdctools, null, any).isEmpty());
		// Repositories are given relative to the XDCtools root; a folder that does not exist gives
		// none.
		assertEquals(Collections.singletonList(new Path("packages")), server().getPackageRepositories(xdctools));
		assertTrue(server().getPackageRepositories(new Path("/no/such/folder")).isEmpty());
		assertTrue(server().isPackageAvailable("ti.platforms.custom", xdctools, Collections.singletonList(repo)));
		IConfiguration debug = () -> "Debug";
		// Each makefile fragment is expected to contain the configuration's name; with no
		// configuration the init fragment is null.
		assertTrue(server().generateMakefileInit(debug).contains("Debug"));
		assertTrue(server().generateMakefileDefs(debug).contains("Debug"));
		assertTrue(server().generateMakefileTargets(debug).contains("Debug"));
		assertNull(server().generateMakefileInit(null));
	}
}
