/*
 * Adds a getRtscTarget overload that also takes a device name and a map of compiler options,
 * besides the family, variant, toolchain, endianness and file-I/O flag.
 */
package org.eclipse.rtsc.xdctools.managedbuild.core;

import com.ti.common.core.ICommonTypes;

import java.util.Map;

public interface IRTSCUtilsServer3 extends IRTSCUtilsServer2 {

    String getRtscTarget(ICommonTypes.DeviceFamily deviceFamily, ICommonTypes.DeviceVariant deviceVariant, String deviceName,
            Map<String, String> compilerOptions, ICommonTypes.ToolChain toolChain, ICommonTypes.Endianness endianness, boolean fileIO);
}
