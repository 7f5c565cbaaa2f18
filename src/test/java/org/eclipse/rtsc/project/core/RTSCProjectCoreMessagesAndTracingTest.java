/*
 * Checks two things in a started test host: every public static String field of
 * RTSCProjectCoreMessages must hold a resolved message, and PlatformMapping must write a trace
 * line to standard output when its debug option is on. TargetMapping, whose option is not set,
 * must write none. The debug options file is written and the osgi.debug property set before
 * TestHost.start, so the options are in place when the host starts.
 */
package org.eclipse.rtsc.project.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.eclipse.rtsc.project.core.products.PlatformMapping;
import org.eclipse.rtsc.project.core.products.TargetMapping;
import org.eclipse.rtsc.xdctools.managedbuild.core.TestHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 17: messages and tracing. */
class RTSCProjectCoreMessagesAndTracingTest {

	@BeforeAll
	static void start() throws Exception {
		File options = TestHost.write(new File(TestHost.folder(), ".options"),
				"org.eclipse.rtsc.xdctools.managedbuild.core/platformMappings=true\n");
		System.setProperty("osgi.debug", options.getAbsolutePath());
		TestHost.start();
	}

	@Test
	void everyMessageKeyResolves() throws Exception {
		for (Field field : RTSCProjectCoreMessages.class.getFields()) {
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
				String message = (String) field.get(null);
				assertNotNull(message, field.getName());
				// Eclipse NLS gives a key with no entry in the bundle a value with this prefix
				// instead of null, so the null check alone would not catch it.
				assertFalse(message.startsWith("NLS missing message"), field.getName());
			}
		}
	}

	@Test
	void tracesWhenTheDebugOptionIsOn() throws Exception {
		File json = TestHost.write(new File(TestHost.folder(), "mappings.json"), "[{\"platform\": \"ti.platforms.tiva\", \"target\": \"M4F\"}]");
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Autoflush is on, and the finally block puts System.out back even if a mapping throws, so
		// later output is not swallowed.
		System.setOut(new PrintStream(captured, true));
		try {
			new PlatformMapping(json).getPlatforms("ti.targets.arm.elf.M4F", null);
			new TargetMapping(json);
		}
		finally {
			System.setOut(out);
		}
		// The match is expected to print the platform with its $DeviceId$ placeholder still
		// unfilled.
		assertTrue(captured.toString().contains("[PlatformMapping] Match found - platform: ti.platforms.tiva:$DeviceId$"), captured.toString());
		assertFalse(captured.toString().contains("[TargetMapping]"), captured.toString());
	}
}
