package org.eclipse.rtsc.project.core.extdiscovery;

import org.eclipse.core.runtime.jobs.Job;

/**  
 * Extension-site discovery delegate.
 */
public interface IExtensionSiteDiscoveryDelegate {
    /**
     * Invoked when the extension-site discovery manager is loaded. 
     */
    public void initialize();
    
    /**
     * Invoked when the extension-site discovery manager is unloaded.
     */
    public void dispose();
    
    /**
     * Schedule extension-site discovery.
     */
    public Job scheduleDiscovery(boolean generatePendingChange);
}
