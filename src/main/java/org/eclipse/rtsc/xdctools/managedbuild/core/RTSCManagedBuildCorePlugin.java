/*
 * Eclipse plugin singleton that lazily reads three extension points, for RTSC product types,
 * product definitions and a utils server, and caches each result in fields. Each loader is
 * synchronized and does its work only while its cache field is still null, so the registry is read
 * once per plugin instance. Loading definitions calls getProductType, so the product types are
 * always loaded first. getRTSCServer resets the cached server on every call. The static status and
 * log helpers go through getDefault, so they need the plugin to be active.
 */
package org.eclipse.rtsc.xdctools.managedbuild.core;

import com.ti.common.core.BaseTIPlugin;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.rtsc.project.core.IVersionedDelegateFactory;
import org.eclipse.rtsc.project.core.extdiscovery.ExtensionSite;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDefinition;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductType;

/**
 * Plugin API.
 */
public class RTSCManagedBuildCorePlugin extends BaseTIPlugin {
    /**
     * Set by singletonInit and cleared by singletonDispose; getDefault returns null outside that
     * span.
     */
    private static RTSCManagedBuildCorePlugin plugin = null;

    public static final String PLUGIN_ID = "org.eclipse.rtsc.xdctools.managedbuild.core"; //$NON-NLS-1$
    
    // RTSC product-types.
    
    private Map<String, RTSCProductType> productTypeIdToType; 
    /**
     * Remembers which bundle supplied the currently kept type for each id, so a later contribution
     * with the same id can be compared against it.
     */
    private Map<String, String> productTypeIdToContributorName;

    /**
     * Stays null until loadProductDefinitions runs, and doubles as its loaded flag.
     */
    private Set<RTSCProductDefinition> productDefinitions;
    /**
     * Groups definitions by type; a type with no definitions has no key here.
     */
    private Map<RTSCProductType, Set<RTSCProductDefinition>> productTypeToDefinitions;

    // RTSC utils server.
    
    private RTSCServer rtscServer;

    
    /**
     * Constructor.
     */
    public RTSCManagedBuildCorePlugin() {
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    protected void singletonInit() {
        plugin = this;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    protected void singletonDispose() {
        plugin = null;
    }
    
    /** 
     * @return shared instance of this plugin.
     */
    public static RTSCManagedBuildCorePlugin getDefault() {
        return plugin;
    }
    
    // ============================================================

    /**
     * @return all RTSC product-types.
     */
    public Set<RTSCProductType> getAllProductTypes() {
        loadProductTypes();

        // A fresh copy in registry order, so callers can change it without touching the cache.
        return new LinkedHashSet<RTSCProductType>(productTypeIdToType.values());
    }
    
    /**
     * @return product-type with specified id, or {@code null} if not found.
     */
    public RTSCProductType getProductType(String id) {
        loadProductTypes();

        // An id that no contribution declared yields null.
        return productTypeIdToType.get(id);
    }

    private synchronized void loadProductTypes() {
        // productTypeIdToType doubles as the loaded flag; once set, later calls return at once.
        if (productTypeIdToType != null) return;

        this.productTypeIdToType = new LinkedHashMap<String, RTSCProductType>();
        this.productTypeIdToContributorName = new HashMap<String, String>();

        IExtensionPoint extensionPoint = Platform.getExtensionRegistry().getExtensionPoint(
                "org.eclipse.rtsc.xdctools.managedbuild.core.rtscProductTypes"); //$NON-NLS-1$
        
        // Extensions are visited in registry order, and that order decides which contribution wins
        // between equal versions or unparsable names.
        for (IExtension extension : extensionPoint.getExtensions()) {
            for (IConfigurationElement productTypeElement : extension.getConfigurationElements()) {
                String id = productTypeElement.getAttribute("id"); //$NON-NLS-1$

                // Check if new product-type should replace existing one, if any.
                
                boolean acceptRedefinition = false;
                
                String newContributorName = extension.getContributor().getName();
                String currentContributorName = productTypeIdToContributorName.get(id);
                
                // The first contribution seen for an id is always kept.
                if (currentContributorName == null) {
                    acceptRedefinition = true;
                }
                else {
                    // Versions come from the contributing bundle names; if either cannot be
                    // extracted (null), the later contribution wins.
                    Version newContributorVersion = ExtensionSite.extractProductVersion(newContributorName);
                    Version currentContributorVersion = ExtensionSite.extractProductVersion(currentContributorName);
                    
                    if ((newContributorVersion != null) && (currentContributorVersion != null)) {
                        // A contribution replaces the kept one only if its version is equal or
                        // higher. For example, a kept 2.0 against a new 1.5 gives a negative
                        // compareTo, so 1.5 is dropped. A new 2.0 against a kept 2.0 gives 0, so
                        // the later one replaces it.
                        acceptRedefinition = (newContributorVersion.compareTo(currentContributorVersion) >= 0);
                    }
                    else {
                        acceptRedefinition = true;
                    }
                }
                
                // Create product-type. Overwriting any previous one, if needed.
                
                if (acceptRedefinition) {
                    String name = productTypeElement.getAttribute("name"); //$NON-NLS-1$
                    String folderPrefix = productTypeElement.getAttribute("folderPrefix"); //$NON-NLS-1$
                    String rootMacroName = productTypeElement.getAttribute("rootMacroName"); //$NON-NLS-1$
                    String repoMacroName = productTypeElement.getAttribute("repoMacroName"); //$NON-NLS-1$
    
                    String requiresExplicitDefinition = productTypeElement.getAttribute("requiresExplicitDefinition"); //$NON-NLS-1$
                    
                    // parseBoolean gives false for a missing attribute or anything other than
                    // "true" in any case.
                    RTSCProductType productType = new RTSCProductType(id, name, folderPrefix, rootMacroName, repoMacroName, Boolean.parseBoolean(requiresExplicitDefinition));
                    // A replacing put keeps the id's original position in the LinkedHashMap.
                    // Because a new RTSCProductType is built each time, deprecated macro names of
                    // a replaced contribution never carry over.
                    productTypeIdToType.put(id, productType);                    
                
                    String deprecatedRootMacroNames = productTypeElement.getAttribute("deprecatedRootMacroNames"); //$NON-NLS-1$
                    if (deprecatedRootMacroNames != null) {
                        // split with limit 0 drops trailing empty pieces, so "A;B;" gives [A, B],
                        // while "A;;B" keeps an empty middle entry. The LinkedHashSet then removes
                        // duplicates and keeps first-seen order.
                        productType.setDeprecatedRootMacroNames(new LinkedHashSet<String>(Arrays.asList(deprecatedRootMacroNames.split(";", 0)))); //$NON-NLS-1$
                    }

                    String deprecatedRepoMacroNames = productTypeElement.getAttribute("deprecatedRepoMacroNames"); //$NON-NLS-1$
                    if (deprecatedRepoMacroNames != null) {
                        productType.setDeprecatedRepoMacroNames(new LinkedHashSet<String>(Arrays.asList(deprecatedRepoMacroNames.split(";", 0)))); //$NON-NLS-1$
                    }

                    // Updated only on acceptance, so the next comparison for this id is always
                    // against the winning contributor.
                    productTypeIdToContributorName.put(id, newContributorName);
                }                        
            }
        }
    }
    
    // ============================================================

    /**
     * @return all RTSC product-definitions.
     */
    public Set<RTSCProductDefinition> getAllProductDefinitions() {
        loadProductDefinitions();
        
        // Returns the cached set itself, unlike getAllProductTypes, which returns a copy.
        return productDefinitions;
    }

    /**
     * @return defined products of specified type.
     */
    public Set<RTSCProductDefinition> getProductDefinitions(RTSCProductType productType) {
        loadProductDefinitions();

        // Yields null, not an empty set, for a type with no loaded definitions.
        return productTypeToDefinitions.get(productType);
    }

    private synchronized void loadProductDefinitions() {
        if (productDefinitions != null) return;

        this.productDefinitions = new LinkedHashSet<RTSCProductDefinition>();
        this.productTypeToDefinitions = new LinkedHashMap<RTSCProductType, Set<RTSCProductDefinition>>();
        
        IExtensionPoint extensionPoint = Platform.getExtensionRegistry().getExtensionPoint(
                "org.eclipse.rtsc.xdctools.managedbuild.core.rtscProductDefinitions"); //$NON-NLS-1$
        
        for (IExtension extension : extensionPoint.getExtensions()) {
            for (IConfigurationElement productDefinitionElement : extension.getConfigurationElements()) {
                String versionAttribute = productDefinitionElement.getAttribute("version"); //$NON-NLS-1$
                String productTypeIdAttribute = productDefinitionElement.getAttribute("productTypeId"); //$NON-NLS-1$
                String supportsNewerVersionsAttribute = productDefinitionElement.getAttribute("supportsNewerVersions"); //$NON-NLS-1$
                String supportsNewerVersionsUptoAttribute = productDefinitionElement.getAttribute("supportsNewerVersionsUpto"); //$NON-NLS-1$
                String versionCompatibilityBoundaryAttribute = productDefinitionElement.getAttribute("versionCompatibilityBoundary"); //$NON-NLS-1$
		
                try {
                    // Calls into loadProductTypes; its lock is the same monitor, and Java monitors
                    // are reentrant, so this nested call cannot deadlock. A missing or unknown
                    // type id raises CoreException, which is logged; only this element is skipped.
                    RTSCProductType productType = getProductType(productTypeIdAttribute);
                    if (productType == null) {
                        throw new CoreException(createStatus(IStatus.ERROR, 0, MessageFormat.format("Undefined RTSC product-type ''{0}''.", productTypeIdAttribute), null)); //$NON-NLS-1$
                    }

                    IVersionedDelegateFactory delegateFactory = null;
                    // The delegate factory is optional and stays null when absent. If
                    // instantiation fails, the CoreException skips this element.
                    if (productDefinitionElement.getAttribute("delegateFactory") != null) { //$NON-NLS-1$
                        delegateFactory = (IVersionedDelegateFactory)productDefinitionElement.createExecutableExtension("delegateFactory"); //$NON-NLS-1$
                    }
                    
                    com.ti.common.project.core.Version version = com.ti.common.project.core.Version.parse(versionAttribute);
                    RTSCProductDefinition productDefinition = null; 
		    // When supportsNewerVersionsUpto is present it takes precedence, and
		    // supportsNewerVersions is then ignored.
		    if (null != supportsNewerVersionsUptoAttribute) {
                        com.ti.common.project.core.Version supportsNewerVersionsUpto = com.ti.common.project.core.Version.parse(supportsNewerVersionsUptoAttribute);
                        productDefinition = new RTSCProductDefinition(version, productType, delegateFactory, supportsNewerVersionsUpto);
		    }	
		    else {
                        // An absent supportsNewerVersions attribute parses as false.
                        boolean supportsNewerVersions = Boolean.parseBoolean(supportsNewerVersionsAttribute);
                        productDefinition = new RTSCProductDefinition(version, productType, delegateFactory, supportsNewerVersions);
		    }	

		    // The compatibility boundary is optional; without it the setter is never called.
		    if (null != versionCompatibilityBoundaryAttribute) {
                        com.ti.common.project.core.Version versionCompatibilityBoundary = com.ti.common.project.core.Version.parse(versionCompatibilityBoundaryAttribute);
			productDefinition.setVersionCompatibilityBoundary(versionCompatibilityBoundary);
		    }	

                    // Reached only after every parse and lookup above succeeded, so a failing
                    // element is added neither to the set nor to the map.
                    productDefinitions.add(productDefinition);

                    // Add to local map.
                    
                    Set<RTSCProductDefinition> definitions = productTypeToDefinitions.get(productType);
                    if (definitions == null) {
                    	// The per-type set is created on the first definition of that type,
                    	// keeping contribution order.
                    	productTypeToDefinitions.put(productType, definitions = new LinkedHashSet<RTSCProductDefinition>());
                    }

                    definitions.add(productDefinition);
                }
                catch(CoreException ce) {
                    // Logging instead of rethrowing lets the loop go on with the remaining
                    // elements.
                    log(ce);
                }
            }
        }
    }

    // ============================================================

    /**
     * @return shared RTSC server.
     */
    public RTSCServer getRTSCServer() {
        loadRTSCServer();
       
        // Reset runs on every call, including the first, so each caller receives a server that was
        // just reset.
        rtscServer.reset();

        return rtscServer;
    }

    private synchronized void loadRTSCServer() {
        // The wrapper is built even when no server was found, so a failed lookup is not retried.
        if (rtscServer != null) return;

        IRTSCUtilsServer server = null;

        IExtensionPoint extensionPoint = Platform.getExtensionRegistry().getExtensionPoint(
                "org.eclipse.rtsc.xdctools.managedbuild.core.rtscUtilsServer"); //$NON-NLS-1$
        
      // The label lets the inner break leave both loops once a server has been created.
      extensionsLoop: for (IExtension extension : extensionPoint.getExtensions()) {
            for (IConfigurationElement serverElement : extension.getConfigurationElements()) {
                try {
                    // A failing class is logged, and the search moves on to the next element.
                    server = (IRTSCUtilsServer) serverElement.createExecutableExtension("class"); //$NON-NLS-1$
                    // The first non-null server wins; any later contributions are ignored.
                    if (server != null) break extensionsLoop;
                }
                catch(CoreException ce) {
                    log(ce);
                }
            }
        }
        // If no element produced a server, RTSCServer is constructed around null.
        rtscServer = new RTSCServer(server);
    }

    // ============================================================

    public static IStatus createStatus(int severity, int code, String msg, Throwable t) {
        // Each static helper forwards to the matching do* method of the shared instance, so
        // calling one while getDefault is null throws NullPointerException.
        return getDefault().doCreateStatus(severity, code, msg, t);
    }

    public static void log(IStatus status) {
        getDefault().doLog(status);
    }

    public static void log(Throwable t) {
        getDefault().doLog(t);
    }

    public static void log(String message, Throwable t) {
        getDefault().doLog(message, t);
    }
}
