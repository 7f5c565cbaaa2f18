package org.eclipse.rtsc.project.core.templates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.templates.ProjectTemplateReference;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import org.eclipse.rtsc.project.core.RTSCProjectCorePreferences;
import org.eclipse.rtsc.xdctools.managedbuild.core.RTSCManagedBuildCoreConstants;
import org.eclipse.rtsc.xdctools.managedbuild.core.TestHost;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 15: RTSC project templates, their adapter and references. */
class RTSCProjectTemplateTest {

	@BeforeAll
	static void start() throws Exception {
		File sites = new File(TestHost.folder(), "sites");
		TestHost.xdctoolsSite(sites, "3_32_00_06", "3.32.0.06");
		// A product of type com.acme.SDK whose rtsc.repositories entry is expected to put its
		// source folder on the XDC path.
		TestHost.write(new File(sites, "sdk/product.properties"), "id=com.acme.SDK\nversion=1.0\nrtsc.repositories=[\"source\"]\n");
		TestHost.installAndStart(sites);
	}

	/**
	 * An application-type template; each test gets a new one so settings do not carry over.
	 */
	private static RTSCProjectTemplate application() {
		return new RTSCProjectTemplate("app", "Application", RTSCManagedBuildCoreConstants.OUTPUT_TYPE__RTSC_APPLICATION);
	}

	@Test
	void appliesTheOpaqueAndHybridRules() {
		RTSCProjectTemplate template = application();
		// An application template starts out hybrid.
		assertTrue(template.isHybrid());
		template.setIsOpaque(true);
		template.setPlatform("ti.platforms.tiva:TM4C123GH6PM");
		// Opaque was set, but reads false while a platform is set without a build profile; adding
		// the profile makes it true.
		assertFalse(template.isOpaque());
		template.setBuildProfile("release");
		assertTrue(template.isOpaque());
		template.setIsHybrid(false);
		assertFalse(template.isHybrid());
		// A "yes" string in the hybrid property is expected not to make the template hybrid again.
		template.setProperty(IRTSCProjectTemplate.PROP__IS_HYBRID, "yes");
		assertFalse(template.isHybrid());

		RTSCProjectTemplate configuration = new RTSCProjectTemplate("cfg", "Configuration",
				RTSCManagedBuildCoreConstants.OUTPUT_TYPE__RTSC_CONFIGURATION);
		configuration.setIsOpaque(true);
		configuration.setPlatform("p");
		configuration.setBuildProfile("release");
		// With the configuration output type, neither opaque nor hybrid holds even when every
		// opaque setting is given.
		assertFalse(configuration.isOpaque());
		assertFalse(configuration.isHybrid());
	}

	@Test
	void givesTheXDCPathOfItsProducts() {
		RTSCProjectTemplate template = application();
		template.getProducts().add(new ProductReference(RTSCProductType.ID_XDC, Version.parse("3.32")));
		template.getProducts().add(new ProductReference(ProductDiscoveryManager.INSTANCE.getProducts(
				ProductDiscoveryManager.INSTANCE.getProductType("com.acme.SDK")).iterator().next()));
		template.getProducts().add(new ProductReference("com.acme.None", Version.parse("1.0")));
		// XDCtools contributes ${XDCROOT}/packages, and the SDK its repository under a macro built
		// from its id, com.acme.SDK becoming COM_ACME_SDK_ROOT; com.acme.None, never discovered,
		// adds nothing.
		assertEquals(Arrays.asList("${XDCROOT}/packages", "${COM_ACME_SDK_ROOT}/source"), template.getXDCPath());
	}

	@Test
	void referenceResolvesTargetPlatformAndXDCtoolsVersion() {
		RTSCProjectTemplate template = application();
		template.setPlatform("ti.platforms.tms320x28:$DeviceId$");
		ProjectAttributes device = new ProjectAttributes();
		device.deviceFamily = ICommonTypes.DeviceFamily.C2000;
		device.devicePartNumber = "TMS320C2808";
		device.isDeviceReal = true;
		device.outputFormat = ICommonTypes.OutputFormat.ELF;
		// Empty device properties, so this first reference gets no rtscTarget or rtscPlatform from
		// the device.
		device.deviceProperties = new HashMap<String, String>();

		// from the server, then from the template, then from the device
		RTSCProjectTemplateReference reference = new RTSCProjectTemplateReference(new ProjectTemplateReference(template, device));
		assertEquals("ti.targets.elf.C28", reference.getTarget());
		// getPlatform fills $DeviceId$ with the part number, while getRawPlatform keeps the
		// template's form.
		assertEquals("ti.platforms.tms320x28:TMS320C2808", reference.getPlatform());
		assertEquals("ti.platforms.tms320x28:$DeviceId$", reference.getRawPlatform());
		template.setTarget("ti.targets.C28_large");
		assertEquals("ti.targets.C28_large", new RTSCProjectTemplateReference(new ProjectTemplateReference(template, device)).getTarget());
		// Device properties override the template's target and platform; this platform has no
		// placeholder, so raw and resolved agree.
		device.deviceProperties.put("rtscTarget", "ti.targets.C28_float");
		device.deviceProperties.put("rtscPlatform", "ti.platforms.custom");
		reference = new RTSCProjectTemplateReference(new ProjectTemplateReference(template, device));
		assertEquals("ti.targets.C28_float", reference.getTarget());
		assertEquals("ti.platforms.custom", reference.getPlatform());
		assertEquals("ti.platforms.custom", reference.getRawPlatform());

		// without a version in the template, the preferred XDCtools that is installed
		assertNull(reference.getXDCtoolsVersion());
		// With 3.32 preferred, the reference returns the installed 3.32.0.6.
		RTSCProjectCorePreferences.setXDCVersion(Version.parse("3.32"));
		assertEquals(Version.parse("3.32.0.6"), reference.getXDCtoolsVersion());
		// Cleared because the preference store is shared, so later tests start with no preferred
		// version.
		RTSCProjectCorePreferences.setXDCVersion(null);
	}
}
