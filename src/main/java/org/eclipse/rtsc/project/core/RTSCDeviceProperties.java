package org.eclipse.rtsc.project.core;

/**
 * Defines String constants for relevant RTSC-specific device properties.
 */
public abstract class RTSCDeviceProperties {

	/**
	 * Device property for keeping track of a <code>getRTSCPlatform()</code> setting.
	 */
	public static final String PROP__RTSC_PLATFORM = "rtscPlatform";
}
