/*
 * Contract for a service that answers RTSC questions for a tool installation. It maps device
 * family, variant, toolchain, endianness and a file-I/O flag to a target string. It also lists the
 * platforms, package repositories and build profiles reachable from an XDC path plus extra
 * repositories. RTSCManagedBuildCorePlugin creates the implementation from the rtscUtilsServer
 * extension point's class attribute and wraps it in RTSCServer. IRTSCUtilsServer2 to
 * IRTSCUtilsServer4 build on this interface.
 */
package org.eclipse.rtsc.xdctools.managedbuild.core;

import com.ti.common.core.ICommonTypes;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IRTSCUtilsServer {

    public void init();

    /**
     * The two overloads differ only in taking the device variant as an enum or as a free-form
     * string.
     */
    public String getRtscTarget(ICommonTypes.DeviceFamily deviceFamily,
            ICommonTypes.DeviceVariant deviceVariant, ICommonTypes.ToolChain toolChain,
            ICommonTypes.Endianness endianness, boolean fileIO);

    public String getRtscTarget(ICommonTypes.DeviceFamily deviceFamily,
            String deviceVariant, ICommonTypes.ToolChain toolChain, ICommonTypes.Endianness endianness,
            boolean fileIO);

    /**
     * Accepts an IProgressMonitor so callers can follow the work, and reports I/O failures as
     * IOException.
     */
    public List<String> getRTSCPlatforms(IPath xdcPath, String rtscVersion,
            List<IPath> additionalRepositories, IProgressMonitor monitor)
            throws IOException;

    public List<IPath> getRTSCPackageRepositories(IPath xdcPath)
            throws IOException;

    public List<String> getRTSCBuildProfiles(IPath xdcPath,
            List<IPath> additionalRepositories, String platform);

    /**
     * The deprecated members give a default platform and template descriptors typed by the
     * deprecated template interfaces.
     */
    @Deprecated
    public String getDefaultRTSCPlatform(IPath xdcPath,
            List<IPath> additionalRepositories, String rtscVersion);

    @Deprecated
    public List<IRTSCConfigurationTemplateInfo> getRTSCConfigurationTemplates(
            IPath xdcPath, List<IPath> additionalRepositories,
            IPath schemaPath) throws IOException;

    @Deprecated
    public List<IRTSCApplicationTemplateInfo> getRTSCApplicationTemplates(
            IPath xdcPath, List<IPath> additionalRepositories, IPath schemaPath)
            throws IOException;
}
