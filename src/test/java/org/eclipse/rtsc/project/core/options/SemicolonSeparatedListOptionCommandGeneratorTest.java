/*
 * Checks how SemicolonSeparatedListOptionCommandGenerator turns a stored list value into one
 * quoted command argument, using a minimal IOption and a substitutor that knows only ROOT.
 */
package org.eclipse.rtsc.project.core.options;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.utils.cdtvariables.IVariableSubstitutor;
import org.eclipse.rtsc.xdctools.managedbuild.core.TestHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 16: the command of a semicolon-separated list option. */
class SemicolonSeparatedListOptionCommandGeneratorTest {
	/**
	 * Returns null for any other name, so ${OTHER} stays as written in the command.
	 */
	private static final IVariableSubstitutor MACROS = name -> name.equals("ROOT") ? "/ti/sdk" : null;

	@BeforeAll
	static void start() throws Exception {
		TestHost.start();
	}

	/**
	 * A null value makes getBasicStringListValue throw, which the generator is expected to turn
	 * into an empty command.
	 */
	private static IOption option(int browseType, String value) {
		return new IOption() {
			@Override
			public int getBrowseType() {
				return browseType;
			}

			@Override
			public String getCommand() {
				return "--xdcpath=";
			}

			@Override
			public String getBasicStringListValue() {
				if (value == null) {
					throw new IllegalStateException("no value");
				}
				return value;
			}
		};
	}

	@Test
	void generatesTheCommandWithMacrosResolvedAndPathsNormalized() {
		SemicolonSeparatedListOptionCommandGenerator generator = new SemicolonSeparatedListOptionCommandGenerator();
		// Inside the outer quotes the entries are "${ROOT}/kernel/../source", a blank, the quoted
		// "${OTHER}/x" and "/repo/"; with BROWSE_DIR, ROOT becomes /ti/sdk and kernel/..
		// collapses, the blank entry is dropped, inner quotes go, /repo/ keeps its slash, and the
		// whole list is quoted with a trailing semicolon.
		String value = "\"${ROOT}/kernel/../source; ;\"${OTHER}/x\";/repo/\"";
		assertEquals("--xdcpath=\"/ti/sdk/source;${OTHER}/x;/repo/;\"", generator.generateCommand(option(IOption.BROWSE_DIR, value), MACROS));
		// A browse type other than BROWSE_DIR keeps the ../ as written, while macros are still
		// resolved.
		assertEquals("--xdcpath=\"/ti/sdk/kernel/../source;${OTHER}/x;/repo/;\"",
				generator.generateCommand(option(0, value), MACROS)); // not a path
		assertEquals("", generator.generateCommand(option(IOption.BROWSE_DIR, null), MACROS));

		// parseValue strips the outer quotes and keeps the empty middle entry but not one after
		// the final semicolon: "a;;b;" gives a, "", b.
		assertEquals(Arrays.asList("a", "", "b"), generator.parseValue(null, "\"a;;b;\""));
	}
}
