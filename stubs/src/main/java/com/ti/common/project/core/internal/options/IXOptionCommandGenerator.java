package com.ti.common.project.core.internal.options;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.utils.cdtvariables.IVariableSubstitutor;

/**
 * Host stand-in: turns a tool option into its command-line text and parses it back.
 */
public interface IXOptionCommandGenerator {

	String generateCommand(IOption option, IVariableSubstitutor macroSubstitutor);

	Object parseValue(IOption option, String value);
}
