package org.eclipse.rtsc.project.core;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.build.IConfigurationBuildMacroSupplierDelegate;
import com.ti.common.project.core.internal.initializer.AConfigurationInitializerDelegate;

/**
 * Versioned Delegate Factory interface for RTSC builds.
 */
public interface IVersionedDelegateFactory {

	/**
	 * Returns a new RTSC Configuration Initializer instance.
	 * 
	 * @param version the version that will be used in the build
	 * 
	 * @return a new RTSC Configuration Initializer instance.
	 */
	AConfigurationInitializerDelegate createConfigurationInitializerDelegate(Version version);

	/**
	 * Returns a new RTSC Configuration Build Macro Supplier instance.
	 * 
	 * @param version the version that will be used in the build
	 * @return a new RTSC Configuration Build Macro Supplier instance.
	 */
	IConfigurationBuildMacroSupplierDelegate createConfigurationBuildMacroSupplierDelegate(Version version);
}
