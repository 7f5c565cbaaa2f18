package org.eclipse.rtsc.project.core;

/**
 * Defines String constants for relevant RTSC-specific CPU properties.
 */
public abstract class RTSCCPUProperties {

	/**
	 * CPU property for keeping track of a <code>getRTSCTarget()</code> setting.
	 */
	public static final String PROP__RTSC_TARGET = "rtscTarget";
}
