/*
 * Deprecated read-only descriptor of a configuration template: a title, a description, a
 * configuration file path and further configuration file paths.
 */
package org.eclipse.rtsc.xdctools.managedbuild.core;

import java.util.List;

import org.eclipse.core.runtime.IPath;

@Deprecated
public interface IRTSCConfigurationTemplateInfo {

    public String getTitle();
    
    public String getDescription();

    public IPath getConfigurationFilePath();

    public List<IPath> getAdditionalConfigurationFilePaths();
}
