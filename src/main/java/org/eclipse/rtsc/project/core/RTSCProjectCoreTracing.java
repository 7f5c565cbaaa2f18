/*
 * Reads three debug options under one plug-in prefix once, when the class loads, and exposes each
 * as a boolean switch for tracing site discovery, target mappings and platform mappings.
 */
package org.eclipse.rtsc.project.core;

import com.ti.common.core.internal.BaseTITracing;

import org.eclipse.core.runtime.Platform;

public abstract class RTSCProjectCoreTracing extends BaseTITracing {

	private static final String OPT_PREFIX = "org.eclipse.rtsc.xdctools.managedbuild.core";

	private static final String OPT__SITE_DISCOVERY = OPT_PREFIX + "/siteDiscovery";
	private static final String OPT__TARGET_MAPPINGS = OPT_PREFIX + "/targetMappings";
	private static final String OPT__PLATFORM_MAPPINGS = OPT_PREFIX + "/platformMappings";

	/**
	 * Boolean.parseBoolean returns false for an unset (null) option, so tracing stays off unless
	 * the option reads "true", in any case.
	 */
	public static final boolean TRACE__SITE_DISCOVERY = Boolean.parseBoolean(Platform.getDebugOption(OPT__SITE_DISCOVERY));
	public static final boolean TRACE__TARGET_MAPPINGS = Boolean.parseBoolean(Platform.getDebugOption(OPT__TARGET_MAPPINGS));
	public static final boolean TRACE__PLATFORM_MAPPINGS = Boolean.parseBoolean(Platform.getDebugOption(OPT__PLATFORM_MAPPINGS));
}
