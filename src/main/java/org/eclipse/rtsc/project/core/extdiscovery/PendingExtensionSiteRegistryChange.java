/*
 * Stages registry edits on a copy of a master registry and records which sites were registered and
 * unregistered. captureSnapshot writes the staged registry through the pending settings change and
 * then hands the p2 plan to that change. apply replays the recorded edits onto the master, stores
 * the master and applies the pending settings change.
 */
package org.eclipse.rtsc.project.core.extdiscovery;

import com.ti.common.core.internal.IPendingIDESettingsChange;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Provisioning-dependent pending change to the extension-site discovery registry.  
 */
public class PendingExtensionSiteRegistryChange extends ExtensionSiteRegistry {
    
    private final ExtensionSiteRegistry masterCopy;
    private final IPendingIDESettingsChange pendingIDESettingsChange;
    /**
     * Sites registered through this change with their features, minus any that were unregistered
     * afterwards.
     */
    private final Map<File, Set<IInstallableUnit>> registeredSites = new LinkedHashMap<File, Set<IInstallableUnit>>();
    private final Set<File> unregisteredSites = new LinkedHashSet<File>(); 

    //----------------------------------------------------------------------
    /*
     * API
     */
    /*
     * (non-Javadoc)
     * @see org.eclipse.rtsc.project.core.extdiscovery.ExtensionSiteRegistry#registerSite(java.io.File, java.util.Set)
     */
    @Override
    public void registerSite(File site, Set<IInstallableUnit> features) {
        super.registerSite(site, features);
        registeredSites.put(site, features);
    }
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.rtsc.project.core.extdiscovery.ExtensionSiteRegistry#unregisterSites(java.util.Set)
     */
    @Override
    public void unregisterSites(Set<File> sites) {
        super.unregisterSites(sites);
        this.unregisteredSites.addAll(sites);
        // Removing the site from registeredSites keeps a register followed by an unregister from
        // re-adding the site on apply.
        registeredSites.keySet().removeAll(sites);
    }
    
    /**
     * @param   p2Plan  P2 installation plan
     */
    public void captureSnapshot(IProvisioningPlan p2Plan) {
        /*
         * Store the pending registry into the pending settings change.
         */
        store();
        
        // store runs first, so the snapshot includes the staged registry setting.
        pendingIDESettingsChange.captureSnapshot(p2Plan);
    }
    
    /*
     * Applies the pending change to the master copy and persists it. 
     */
    public void apply() {
        // Unregistering comes first, so a site that was unregistered and then registered again
        // ends up registered on the master.
        masterCopy.unregisterSites(unregisteredSites);
        for (Map.Entry<File, Set<IInstallableUnit>> e : registeredSites.entrySet()) {
            masterCopy.registerSite(e.getKey(), e.getValue());
        }
        
        masterCopy.store();
        pendingIDESettingsChange.apply();
    }
    
    //----------------------------------------------------------------------
    /*
     * Internal
     */
    protected PendingExtensionSiteRegistryChange(
            ExtensionSiteRegistry masterCopy,
            IPendingIDESettingsChange pendingIDESettingsChange) {
        
        // The master map is copied shallowly, so the staged map can change without affecting the
        // master, while the feature sets themselves are shared.
        super(pendingIDESettingsChange, new LinkedHashMap<File, Set<IInstallableUnit>>(masterCopy.registry));
        this.masterCopy = masterCopy;
        this.pendingIDESettingsChange = pendingIDESettingsChange;
    }
}
