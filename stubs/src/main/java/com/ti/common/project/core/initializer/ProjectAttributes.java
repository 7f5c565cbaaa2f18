package com.ti.common.project.core.initializer;

import com.ti.common.core.ICommonTypes;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Host stand-in: the device and build attributes that a new project is created for.
 */
public class ProjectAttributes {
	private static final Pattern MACRO = Pattern.compile("\\$(\\w+)\\$"); //$NON-NLS-1$

	public Map<String, String> deviceProperties;
	public ICommonTypes.DeviceFamily deviceFamily;
	public ICommonTypes.DeviceVariant deviceVariant;
	public String devicePartNumber;
	/** False for a custom device, whose part number is not a real one. */
	public boolean isDeviceReal;
	public ICommonTypes.Endianness endianness;
	public ICommonTypes.ToolChain toolChain;
	public ICommonTypes.OutputFormat outputFormat;

	/**
	 * Replaces each $Name$ with the device property of that name; $DeviceId$ stands for the
	 * device part number. Unknown macros stay as they are.
	 *
	 * @return the resolved text, or null for null
	 */
	public String resolveMacros(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = MACRO.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value = "DeviceId".equals(m.group(1)) ? devicePartNumber //$NON-NLS-1$
					: (deviceProperties != null ? deviceProperties.get(m.group(1)) : null);
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
