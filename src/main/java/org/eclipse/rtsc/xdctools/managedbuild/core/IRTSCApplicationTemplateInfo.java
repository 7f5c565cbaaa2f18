/*
 * Deprecated descriptor that adds to the configuration-template description a list of source file
 * paths.
 */
package org.eclipse.rtsc.xdctools.managedbuild.core;

import java.util.List;

import org.eclipse.core.runtime.IPath;

@Deprecated
public interface IRTSCApplicationTemplateInfo extends IRTSCConfigurationTemplateInfo {

    public List<IPath> getSourceFilePaths();
}
