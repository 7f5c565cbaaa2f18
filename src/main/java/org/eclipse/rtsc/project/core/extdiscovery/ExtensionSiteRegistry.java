/*
 * Keeps a map from each extension-site directory to the p2 installable units installed from it,
 * saved in IDE settings as a set of strings. load rebuilds the map from those settings and keeps
 * only features still in the p2 profile. It drops sites whose product feature was recorded but is
 * no longer installed and moves sites whose directory is gone into deletedSites. It also maps
 * required capability names to their site for findContributingSite. store writes entries back as
 * "path<id:version,...>", and newPendingChange returns a PendingExtensionSiteRegistryChange that
 * edits a copy and applies it back.
 */
package org.eclipse.rtsc.project.core.extdiscovery;

import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.core.internal.IIDESettings;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.osgi.framework.Bundle;

public class ExtensionSiteRegistry {
    
    /**
     * Joined with the discovery manager's class name by composeExtensionSiteRegistrySettingName to
     * form the settings key.
     */
    private static final String STG__EXTENSION_SITE_REGISTRY = "EXTENSION_SITE_REGISTRY"; //$NON-NLS-1$

    //----------------------------------------------------------------------
    /*
     * Internal state.
     */
    protected final IIDESettings ideSettings;
    /**
     * Insertion-ordered in normal instances, so store writes sites in registration order; a
     * pending instance receives its own LinkedHashMap copy.
     */
    protected final Map<File, Set<IInstallableUnit>> registry;
    /**
     * Filled only by load, with sites whose directory no longer exists; they are not written back
     * by store.
     */
    protected final Map<File, Set<IInstallableUnit>> deletedSites = new HashMap<File, Set<IInstallableUnit>>();
    /**
     * Filled only by load; registerSite does not update it, so sites registered later are not
     * found by findContributingSite.
     */
    private final Map<String, File> bundleIdToContributingSite = new HashMap<String, File>();

    //----------------------------------------------------------------------
    /*
     * API.
     */
    /*
     * Loads the persistent registry.
     */
    public static ExtensionSiteRegistry load(CommonCorePlugin.P2Context p2) {
        IIDESettings ideSettings = CommonCorePlugin.getDefault().getIDEServices();
        ExtensionSiteRegistry instance = new ExtensionSiteRegistry(ideSettings);

        /*
         * Without a p2 context, skip reading the persisted registry.
         */
        if (p2 == null) {
            // Without a p2 context, installed features cannot be checked, so an empty registry is
            // returned.
            return instance;
        }
        
        /*
         * Parse persisted data and populate the installation registry.
         */
        Set<String> storedRegistry = ideSettings.getSetting(composeExtensionSiteRegistrySettingName());
        if (!storedRegistry.isEmpty()) {
            for (String siteEntry : storedRegistry) {
                siteEntry = siteEntry.trim();
                if (siteEntry.length() == 0) {
                    continue;
                }
               
                String locationString = null; 
                Set<IInstallableUnit> features = new LinkedHashSet<IInstallableUnit>();
                
                /*
                 * Parse the site location.
                 */
                int i_braceOpen = siteEntry.indexOf('<');
                // An entry has the form "path<id:ver,id:ver,>". Requiring i_braceOpen > 0 demands
                // a non-empty path before '<', and entries without braces, such as a bare path,
                // are skipped. For example, "/opt/site<a.product_1.0.0:1.0.0,>" gives the location
                // "/opt/site".
                int i_braceClose = siteEntry.indexOf('>', i_braceOpen + 1);
                
                if (i_braceOpen > 0 && i_braceOpen < i_braceClose) {
                    locationString = siteEntry.substring(0, i_braceOpen).trim();
                    
                    /*
                     * Parse the feature list. Malformed entries are ignored.
                     */
                    boolean isProductFeatureRegistered = false;
                    boolean isProductFeatureInstalled = false;
                    String featureList = siteEntry.substring(i_braceOpen + 1, i_braceClose);
                    for (String featureEntry : featureList.split(",")) { //$NON-NLS-1$
                        featureEntry = featureEntry.trim();
                        if (featureEntry.length() == 0) {
                            continue;
                        }
                        int i_colon = featureEntry.indexOf(':');
                        // Pieces without a colon, or with nothing after it, are skipped; this also
                        // covers the empty piece left by the trailing comma.
                        if (i_colon < 0 || i_colon == featureEntry.length() - 1) {
                            continue;
                        }
                        String featureId = featureEntry.substring(0, i_colon);
                        Version featureVersion = Version.parseVersion(featureEntry.substring(i_colon + 1));
                        
                        // A feature id containing ".product_" marks the site's product feature.
                        isProductFeatureRegistered = isProductFeatureRegistered || featureId.contains(".product_"); //$NON-NLS-1$
                        
                        /*
                         * Ignore previously-registered features that are no longer installed.
                         */
                        Set<IInstallableUnit> feature = p2.profile.available(QueryUtil.createIUQuery(featureId, featureVersion), null).toUnmodifiableSet();
                        if (!feature.isEmpty()) {
                            features.addAll(feature);
                            isProductFeatureInstalled = isProductFeatureInstalled 
                                    || featureId.contains(".product_"); //$NON-NLS-1$
                        }
                    }
                    
                    // A site whose product feature was recorded but is no longer installed is
                    // dropped entirely, even when other features remain.
                    if (isProductFeatureRegistered && !isProductFeatureInstalled) {
                        /*
                         * The extension-site was previously-registered, but later removed. 
                         */
                        locationString = null;
                    }
                }
            
                // Sites with no installed features are dropped. Existing directories enter the
                // registry, and missing ones go to deletedSites.
                if (locationString != null && !features.isEmpty()) {
                    File location = new File(locationString);
                    if (location.isDirectory()) {
                        instance.registry.put(location, features);
                        for (IInstallableUnit feature : features) {
                            // Every IRequiredCapability name of every feature points to this site;
                            // when two sites require the same name, the later entry overwrites the
                            // earlier one.
                            for (IRequirement req : feature.getRequirements()) {
                                if (req instanceof IRequiredCapability) {
                                    String pluginId = ((IRequiredCapability) req).getName();
                                    instance.bundleIdToContributingSite.put(pluginId, location);
                                }
                            }
                        }
                    }
                    else {
                        instance.deletedSites.put(location, features);
                    }
                }
            }
        }
        
        return instance;
    }
    
    //----------------------------------------------------------------------    
    private ExtensionSiteRegistry(IIDESettings ideSettings) {
        // Used only by load.
        this.ideSettings = ideSettings;
        this.registry = new LinkedHashMap<File, Set<IInstallableUnit>>();
    }
    
    /* pending instance */
    protected ExtensionSiteRegistry(
            IIDESettings ideSettings,
            Map<File, Set<IInstallableUnit>> registry) {
        
        // The given map is used directly, not copied; PendingExtensionSiteRegistryChange passes in
        // its own copy.
        this.ideSettings = ideSettings;
        this.registry = registry;
    }
    
    /**
     * Persist the extension-site registry.
     */
    public void store() {
        /*
         * Pack the registry information into string.
         */
        Set<String> storedRegistry = new LinkedHashSet<String>();
        
        // Each site becomes its absolute path followed by "<id:version,...,>" with a trailing
        // comma. A site with an empty feature set is written as a bare path, which load then
        // ignores.
        for (Map.Entry<File, Set<IInstallableUnit>> e : registry.entrySet()) {
            StringBuilder siteEntry = new StringBuilder(e.getKey().getAbsolutePath());
            if (!e.getValue().isEmpty()) {
                siteEntry.append('<');
                
                for (IInstallableUnit feature : e.getValue()) {
                    siteEntry.append(feature.getId() + ':' + feature.getVersion() + ',');
                }
                siteEntry.append('>');
            }
            
            storedRegistry.add(siteEntry.toString());
        }
        
        /*
         * Persist the settings.
         */
        ideSettings.setSetting(composeExtensionSiteRegistrySettingName(), storedRegistry);
        // For a pending instance, ideSettings is the pending settings change, so both calls go to
        // that change rather than to the master settings.
        ideSettings.persistSettings();
    }
    
    /**
     * @param   site        the extension-site to be registered 
     * @param   features    the site features installed for the extension-site
     */
    public void registerSite(File site, Set<IInstallableUnit> features) {
        // Replaces any feature set already recorded for the same site.
        registry.put(site, features);
    }
    
    /**
     * Register extension-sites and their features.
     * 
     * @param   sitesToFeatures  extension-sites and their corresponding features
     */
    public void registerSites(Map<File, Set<IInstallableUnit>> sitesToFeatures) {
        for (Map.Entry<File, Set<IInstallableUnit>> e : sitesToFeatures.entrySet()) {
            registerSite(e.getKey(), e.getValue());
        }
    }
    
    /**
     * @param   sites   the extension-sites to be unregistered
     */
    public void unregisterSites(Set<File> sites) {
        for (File site : sites) {
            registry.remove(site);
        }
    }
    
    /**
     * @return  the extension-sites currently registered
     */
    public Set<File> getRegisteredSites() {
        // Returns a copy, so callers can iterate it while sites are registered or removed.
        return new LinkedHashSet<File>(registry.keySet());
    }
    
    /**
     * @param site  the extension-site
     *  
     * @return  installed features corresponding to the given extension-site; null, if not found
     */
    public Set<IInstallableUnit> getInstalledFeatures(File site) {
        // Returns the stored set itself, not a copy.
        return registry.get(site);
    }
    
    public File findContributingSite(Bundle b) {
        // Looks up the bundle's symbolic name in the map built by load.
        return bundleIdToContributingSite.get(b.getSymbolicName());
    }
    
    /**
     * @return  a pending change to the persisted extension-site registry
     */
    public PendingExtensionSiteRegistryChange newPendingChange() {
        // Pairs a copy of this registry with a pending change of the IDE settings.
        return new PendingExtensionSiteRegistryChange(this, ideSettings.newPendingSettingsChange());
    }
    
    static String composeExtensionSiteRegistrySettingName() {
        return ExtensionSiteDiscoveryManager.class.getName() + '.' + STG__EXTENSION_SITE_REGISTRY;
    }
}
