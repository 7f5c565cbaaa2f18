package org.eclipse.cdt.utils.cdtvariables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Host stand-in for CDT's build macro resolution.
 */
public abstract class CdtVariableResolver {
	private static final Pattern MACRO = Pattern.compile("\\$\\{([^}]+)\\}"); //$NON-NLS-1$

	/**
	 * Replaces each ${name} in a list value with what the substitutor gives and splits the result
	 * into its items at ';'; with ignoreErrors, an undefined macro stays as it is, otherwise the
	 * result is null.
	 */
	public static String[] resolveStringListValues(String value, IVariableSubstitutor substitutor, boolean ignoreErrors) {
		if (value == null) {
			return null;
		}
		Matcher m = MACRO.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String macroValue = substitutor.resolveToString(m.group(1));
			if (macroValue == null && !ignoreErrors) {
				return null;
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(macroValue != null ? macroValue : m.group()));
		}
		m.appendTail(sb);
		return sb.toString().split(";"); //$NON-NLS-1$
	}
}
