package org.eclipse.cdt.utils.cdtvariables;

/**
 * Host stand-in for CDT's build macro substitutor.
 */
public interface IVariableSubstitutor {

	/** @return the value of the macro, or null if it is not defined */
	String resolveToString(String macroName);
}
