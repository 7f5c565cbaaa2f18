package org.eclipse.rtsc.xdctools.ui;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.build.IConfigurationBuildMacroSupplierDelegate;
import com.ti.common.project.core.internal.initializer.AConfigurationInitializerDelegate;

import org.eclipse.rtsc.project.core.IVersionedDelegateFactory;

/**
 * XDCtools stand-in: the delegate factory that an XDCtools product definition names; its
 * delegates do nothing beyond existing for the version.
 */
public class VersionedDelegateFactory implements IVersionedDelegateFactory {

	@Override
	public AConfigurationInitializerDelegate createConfigurationInitializerDelegate(Version version) {
		return new AConfigurationInitializerDelegate() {
		};
	}

	@Override
	public IConfigurationBuildMacroSupplierDelegate createConfigurationBuildMacroSupplierDelegate(Version version) {
		return new IConfigurationBuildMacroSupplierDelegate() {
		};
	}
}
