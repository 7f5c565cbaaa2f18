package com.ti.common.project.core.util;

/**
 * Host stand-in: text helpers of the host's project support.
 */
public abstract class CTIProjectCoreUtils {

	/** @return ${name} */
	public static String createMacroRef(String name) {
		return "${" + name + "}"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** @return the text in double quotes */
	public static String quote(String text) {
		return '"' + text + '"';
	}

	/** @return the text without one pair of surrounding double quotes, if it has them */
	public static String unquote(String text) {
		if (text != null && text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
			return text.substring(1, text.length() - 1);
		}
		return text;
	}
}
