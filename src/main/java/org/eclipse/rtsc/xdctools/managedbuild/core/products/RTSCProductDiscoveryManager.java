package org.eclipse.rtsc.xdctools.managedbuild.core.products;

import com.ti.common.core.XTIPath;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.tools.ADiscoveryManager;
import com.ti.common.project.core.internal.tools.AToolDiscoveryManager;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.IProductType;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.products.reader.ProductDescriptor;
import com.ti.common.project.core.products.reader.ProductManifestReader;
import com.ti.common.project.core.tools.AToolDefinition;
import com.ti.common.project.core.tools.AToolDescriptor;
import com.ti.common.project.core.tools.AToolType;

import java.io.File;
import java.io.FileFilter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.rtsc.project.core.RTSCProjectCorePreferences;
import org.eclipse.rtsc.project.core.extdiscovery.ExtensionSite;
import org.eclipse.rtsc.project.core.extdiscovery.ExtensionSiteDiscoveryManager;
import org.eclipse.rtsc.project.core.extdiscovery.IExtensionSiteDiscoveryDelegate;
import org.eclipse.rtsc.xdctools.managedbuild.core.RTSCManagedBuildCorePlugin;
import org.osgi.framework.Bundle;

/**
 * Produces {@link RTSCProductDescriptor}s based on tools discovered in search
 * paths configured by the user.
 */
public class RTSCProductDiscoveryManager extends AToolDiscoveryManager implements 
    ProductDiscoveryManager.IParticipant, ProductManifestReader.IDelegate {    
    /** The XDC product type. */
    public static final RTSCProductType XDC_PRODUCT_TYPE = 
        RTSCManagedBuildCorePlugin.getDefault().getProductType("com.ti.rtsc.XDCtools");
    
    /**
     * Singleton instance.
     */
    public static final RTSCProductDiscoveryManager INSTANCE = new RTSCProductDiscoveryManager();
    
    /**
     * The list of RTSC third party products that were installed via P2.
     */
    private Set<RTSCProductDescriptor> p2InstalledProducts;
    
    /**
     * The list of RTSC products that were discovered by P2, along with additional info about them.
     */
    private Map<IPath, RTSCProductDescriptor.ProductInfo> p2ProductInfos;
    
    /**
     * Dictionary listing discovered RTSC products, organized by product type.
     */
    private Map<IProductType, Set<RTSCProductDescriptor>> typesToInstalledProducts = new LinkedHashMap<IProductType, Set<RTSCProductDescriptor>>();
    
    /**
     * The extension site discovery delegate.
     */
    private IExtensionSiteDiscoveryDelegate extensionSiteDiscoveryDelegate;
    
    /**
     * Constructs this manager.
     */
    private RTSCProductDiscoveryManager() {    
    }
    
    protected String getToolPropertiesCacheFileName() {
        return "rtscProductProperties.cache";
    }
    
    /**
     * {@inheritDoc}
     */
    public void initialize() {
        // The delegate is initialized on every call, including the calls made from getProducts and
        // getProductTypes.
        initialize(RTSCManagedBuildCorePlugin.getDefault().getBundle().getBundleContext());
        
        // initialize P2 discovery
        getExtensionSiteDiscoveryDelegate().initialize();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void dispose() {
        try {
            // The finally block makes sure the base class is disposed even if the delegate's
            // dispose throws.
            getExtensionSiteDiscoveryDelegate().dispose();
        }
        finally {
            super.dispose();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void rediscover(IProgressMonitor monitor, boolean inNonIntrusiveMode) {
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }
        
        monitor.beginTask("", 1);

        try {
            // join blocks the caller until the scheduled discovery job finishes. A null job means
            // no discovery was scheduled, and the method returns at once.
            Job discoveryJob = getExtensionSiteDiscoveryDelegate().scheduleDiscovery(inNonIntrusiveMode);
            if (discoveryJob != null) {
                discoveryJob.join();
            }            
        }
        catch (InterruptedException e) {
            // On interruption, discovery is abandoned without an error. The finally block still
            // completes the monitor.
            return;
        }
        finally {            
            monitor.done();
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void doRefresh(IProgressMonitor monitor) {
        // Order matters here. The map is emptied so that only this refresh's registrations remain.
        // p2ProductInfos must be non-null before any tool is registered, because registerTool
        // reads it without a null check. p2InstalledProducts must be loaded before
        // getToolsKnownWithoutDiscovery iterates it.
        typesToInstalledProducts.clear();
        loadP2ProductInfos();
        loadP2InstalledProducts();

        super.doRefresh(monitor);
        
        // now sort the content of all sets
        Map<IProductType,Set<RTSCProductDescriptor>> typesToProducts_sorted = new HashMap<IProductType,Set<RTSCProductDescriptor>>();
        for (Map.Entry<IProductType, Set<RTSCProductDescriptor>> e : typesToInstalledProducts.entrySet()) {
            typesToProducts_sorted.put(e.getKey(), RTSCProductDescriptor.sort(e.getValue()));
        }
        // The map is replaced by a plain HashMap, so the order in which types were first
        // registered is lost. Only the order within each set is kept, and getProductTypes sorts
        // the types again itself.
        typesToInstalledProducts = typesToProducts_sorted;
    }
    
    /**
     * {@inheritDoc}
     */
    protected Map<File, Version> getToolsKnownWithoutDiscovery() {
        // log the info for the P2 discovered products
        Map<File, Version> p2ProductsToLog = new LinkedHashMap<File, Version>();
        for (RTSCProductDescriptor p2Product : p2InstalledProducts) {
            // Keys are product locations, so of two P2 products at the same location only the
            // later one's version is kept.
            p2ProductsToLog.put(p2Product.getLocation().toFile(), p2Product.getVersion());
        }
        return p2ProductsToLog;
    }

    /**
     * {@inheritDoc}
     */
    protected Set<? extends AToolType> getToolTypes() {
        return RTSCManagedBuildCorePlugin.getDefault().getAllProductTypes();
    }
    
    /**
     * {@inheritDoc}
     */
    protected Set<? extends RTSCProductDefinition> getToolDefinitions(AToolType toolType) {
        if (!(toolType instanceof RTSCProductType)) {
            // Non-RTSC tool types contribute no definitions.
            return Collections.emptySet();
        }
        
        RTSCProductType productType = (RTSCProductType)toolType;
        
        Set<RTSCProductDefinition> definitions = new LinkedHashSet<RTSCProductDefinition>();
        
        // The implicit definition is inserted first so that, in this insertion-ordered set, it
        // comes before any explicit definitions.
        if (!productType.requiresExplicitDefinition()) {
            definitions.add(new RTSCProductDefinition(productType));
        }
        
        Set<RTSCProductDefinition> productDefinitions = RTSCManagedBuildCorePlugin.getDefault().getProductDefinitions(productType);
        if (productDefinitions != null) {
            definitions.addAll(productDefinitions);
        }
        
        return definitions;
    }

    /**
     * Returns the set of product types that are known by this manager.
     * 
     * @return the set of product types that are known by this manager.
     */
    public Set<? extends RTSCProductType> getProductTypes() {
        initialize();
        
        Set<RTSCProductType> productTypes = new LinkedHashSet<RTSCProductType>();
        for (RTSCProductType productType : RTSCManagedBuildCorePlugin.getDefault().getAllProductTypes()) {
            // Only types that have at least one registered product are listed.
            if (typesToInstalledProducts.containsKey(productType)) {
                productTypes.add(productType);
            }
        }
        
        return RTSCProductType.sort(productTypes);
    }
    
    /**
     * {@inheritDoc}
     */
    public IProductType getProductType(String id) {
        return RTSCManagedBuildCorePlugin.getDefault().getProductType(id);
    }
    
    /**
     * {@inheritDoc}
     */
    public Set<IProductType> getPackageContributingProductTypes(boolean includeLegacyTypes) {
        Set<IProductType> productTypes = new LinkedHashSet<IProductType>();
        
        for (IProductType productType : ProductDiscoveryManager.INSTANCE.getProductTypes()) {
            // XDCtools never contributes packages. DSPBIOS is included only when legacy types are
            // requested.
            if (productType.getId().equals("com.ti.rtsc.XDCtools")) {
                continue; // excluded
            }
            
            if (productType.getId().equals("com.ti.rtsc.DSPBIOS") && !includeLegacyTypes) {
                continue; // legacy types are excluded unless specifically requested
            }
            
            productTypes.add(productType);
        }
        
        return productTypes;
    }

    /**
     * {@inheritDoc}
     */
    protected AToolDescriptor registerTool(Version toolVersion, IPath toolLocation, AToolDefinition toolDefinition) {
        RTSCProductDefinition productDefinition = (RTSCProductDefinition)toolDefinition;
        RTSCProductType productType = productDefinition.getType();
        
        // look for matching product info (if this is a P2-discovered product)
        RTSCProductDescriptor.ProductInfo productInfo = p2ProductInfos.get(toolLocation);
        
        RTSCProductDescriptor product = new RTSCProductDescriptor(toolVersion, toolLocation, productDefinition, productInfo);
        
        if (productInfo != null) {
            // P2-discovered product -> requires installation
            product.setRequresInstallation();
        }
        
        Set<RTSCProductDescriptor> products = typesToInstalledProducts.get(productType);
        if (products == null) {
            // Each type's set is created on first registration. It is a LinkedHashSet, so
            // registration order holds until doRefresh replaces it with the sorted set.
            typesToInstalledProducts.put(productType, products = new LinkedHashSet<RTSCProductDescriptor>());
        }
        
        products.add(product);
        
        return product;
    }
    
    /**
     * {@inheritDoc}
     */
    protected AToolDescriptor registerUnsupportedTool(Version toolVersion,
            IPath toolLocation, AToolDefinition toolDefinition) {
        // Unsupported tool versions are not recorded, so they never appear in
        // typesToInstalledProducts.
        return null;
    }
    
    /**
     * Returns the set of product descriptors that are known by this manager
     * for the specified type of products.
     * 
     * @param productType product type

     * @return the set of product descriptors that are known by this manager
     *      for the specified type of products.
     *      
     * @deprecated use {@link #getProducts(IProductType)}
     */
    @Deprecated
    public Set<? extends RTSCProductDescriptor> getProducts(RTSCProductType productType) {
        return getProducts((IProductType)productType); 
    }
    
    /**
     * Returns the set of product descriptors that are known by this manager
     * for the specified type of products.
     * 
     * @param type  product type
     * 
     * @return the set of product descriptors that are known by this manager
     *      for the specified type of products.
     */
    public Set<? extends RTSCProductDescriptor> getProducts(IProductType type) {
        initialize();
        
        Set<RTSCProductDescriptor> products = typesToInstalledProducts.get(type);
        if (products == null) {
            // An unknown type or one with no products yields an empty set, never null.
            return Collections.emptySet();
        }
        
        // Callers get a read-only view of the live set, which the next refresh replaces.
        return Collections.unmodifiableSet(products);
    }
    
    /**
     * Returns the product descriptor that is known by this manager
     * for the specified product type product and version.
     * 
     * @param productType   product type
     * @param productVersion    product version
     * 
     * @return the product descriptor that is known by this manager
     *      for the specified product type product and version.
     *      
     * @deprecated use {@link #getProduct(IProductType, Version)}
     */
    @Deprecated
    public RTSCProductDescriptor getProduct(RTSCProductType productType, Version productVersion) {
        return getProduct((IProductType)productType, productVersion);
    }
    
    /**
     * Returns the product descriptor that is known by this manager
     * for the specified product type product and version.
     * 
     * @param type   product type
     * @param version    product version
     * 
     * @return the product descriptor that is known by this manager
     *      for the specified product type product and version.
     */
    public RTSCProductDescriptor getProduct(IProductType type, Version version) {
        if (type == null || version == null) {
            return null;
        }

        // adjust product type
        if (type != null 
                && type.getId().equals("com.ti.rtsc.DSPBIOS") 
                && !version.isOlderThan(RTSCProductType.MIN_SYSBIOS_VERSION)) {
            // recompute the product type
            type = RTSCManagedBuildCorePlugin.getDefault().getProductType("com.ti.rtsc.SYSBIOS");
        }
        
        Set<? extends RTSCProductDescriptor> products = getProducts(type);
        // getProducts never returns null, so only the empty case can actually occur here.
        if (products == null || products.isEmpty()) {
            return null;
        }
        
        // if the requested version has an unspecified micro number, any "equivalent" version is considered
        // to be "equal"
        if (version.micro == -1) {
            for (RTSCProductDescriptor product : products) {
                if (product.getVersion().isEquivalentTo(version, false)) {
                    return product;
                }
            }
        }
        
        // search for the exact version
        for (RTSCProductDescriptor product : products) {
            if (product.getVersion().equals(version)) {
                return product;
            }
        }
        
        // no installed product matches the requested version exactly ->
        // search for "compatible" product installation based on build number comparison
        RTSCProductDescriptor newerProduct = null;
        RTSCProductDescriptor olderProduct = null;
        // This scan finds the neighbours of the requested version only when the set is ordered
        // newest first. The last product not older than the request becomes newerProduct, and the
        // first older one becomes olderProduct. For example, with 6.40, 6.35 and 6.30 installed
        // and 6.37 requested, newer is 6.35 and older is 6.30.
        for (RTSCProductDescriptor product : products) {
            if (product.getVersion().isOlderThan(version)) {
                olderProduct = product;
                break;
            }
            newerProduct = product;
        }

        List<RTSCProductDescriptor> productsList = new LinkedList<RTSCProductDescriptor>();
        if (newerProduct  != null) {productsList.add(newerProduct );}
        if (olderProduct  != null) {productsList.add(olderProduct );}
        
        // From here on, products holds at most two candidates, newer before older. Every later
        // fallback checks them in that order, so a newer candidate wins a tie.
        products = new LinkedHashSet<RTSCProductDescriptor>(productsList);
        
        // try "weakly equivalent" version next
        for (RTSCProductDescriptor product : products) {
            // Weak equivalence is tried first, then strict equivalence, then compatibility. Each
            // pass returns the first match among the candidates.
            if (product.getVersion().isEquivalentTo(version, true)) {
                return product;
            }
        }

        // no "equivalent" versions are available -> more draconian check for versions with non-matching "patch"
        // build numeric
        for (RTSCProductDescriptor product : products) {
            if (product.getVersion().isEquivalentTo(version, false)) {
                return product;
            }
        }
        
        // if can't find any "similar" versions, try most recently installed compatible version.
        for (RTSCProductDescriptor product : products) {
            if (product.getVersion().isCompatibleWith(version)) {
                return product;
            }
        }
        
        // return an installed product with the highest version - in case the caller
        // needs to know the version of an available product
        if (!products.isEmpty()) {
            // The first element is newerProduct when there is one, otherwise olderProduct. Because
            // olderProduct is by definition older than the request, the check below only lets a
            // newer candidate through.
            RTSCProductDescriptor highestVersionedProduct = products.iterator().next();
            if (!highestVersionedProduct.getVersion().isOlderThan(version)) {               
                return highestVersionedProduct;
            }
        }

        return null;
    }
    
    /**
     * {@inheritDoc} 
     */
    public IProduct findOwnerProduct(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        
        // find site that contributed the specified bundle
        File contributingSite = ExtensionSiteDiscoveryManager.INSTANCE.findContributingSite(
            bundle);
        if (contributingSite == null) {
            return null;
        }
        
        // The owner is resolved from the directory of the site that contributed the bundle. A
        // bundle that no site contributed yields null.
        return ProductDiscoveryManager.INSTANCE.findOwnerProduct(
            Path.fromOSString(contributingSite.getAbsolutePath()));        
    }
    
    /**
     * List the available versions of a given product.
     * 
     * @param productType   product type
     * @return the available versions of the product
     */
    public List<Version> getProductVersions(RTSCProductType productType) {
        return getToolVersions(getProducts(productType));
    }
    
    /**
     * List the highest available version of a given product.
     * 
     * @param productType   product type
     * @return the highest available version of the product
     * 
     * @deprecated replaced by {@link #getHighestAvailableVersion(IProductType,boolean)}
     */
    @Deprecated
    public Version getHighestAvailableVersion(RTSCProductType productType) {
        return getHighestAvailableVersion(productType, false);
    }
    
    /**
     * List the highest available version of a given product.
     * 
     * @param type  product type
     * @param limitToCCSDeliveredToolsOnly
     * 
     * @return the highest available version of the product
     */
    public Version getHighestAvailableVersion(IProductType type, boolean limitToCCSDeliveredToolsOnly) {
        // This is an identity comparison with the shared XDC type instance. A preferred XDC
        // version that is installed and supported wins over higher versions, and
        // limitToCCSDeliveredToolsOnly is not applied to it.
        if (type == XDC_PRODUCT_TYPE) {
            // see if there's an installed and supported XDC that matches the version preference - it will be used
            // preferentially versus other (higher) versions of XDC, regardless of whether XDC is discovered via P2
            // or outside of the P2 framework
            Version preferredXDCVersion = findSupportedToolVersion(
                XDC_PRODUCT_TYPE, RTSCProjectCorePreferences.getXDCVersion());
            if (preferredXDCVersion != null) {
                return preferredXDCVersion;
            }
        }
        
        return getHighestAvailableToolVersion(getProducts(type), null, limitToCCSDeliveredToolsOnly);
    }
        
    /**
     * Get the definition version for a product with the given version.
     * 
     * @param productType
     * @param productVersion
     * 
     * @return  version of the most recent definition that is no more recent than the specified productVersion.
     * Returns null if no known definition is consistent with the specified productVersion.
     */
    public Version getProductDefinitionVersion(RTSCProductType productType, Version productVersion) {
        return getToolDefinitionVersion(productVersion, RTSCManagedBuildCorePlugin.getDefault().getProductDefinitions(productType));
    }
    
    /**
     * {@inheritDoc}
     */
    public Version findSupportedVersion(IProductType type, Version version) {
        // A type that is not an RTSCProductType causes a ClassCastException here.
        return findSupportedToolVersion((RTSCProductType)type, version);
    }
    /**
     * Find the compatible version of a tool that supports the given tool version.
     *  
     * @param productType
     * @param productVersion
     * @return the supported version
     */
    public Version findSupportedToolVersion(RTSCProductType productType, Version productVersion) {
        return findSupportedToolVersion(productVersion, getProducts(productType));
    }
    
    
    /**
     * Resolves the specifed package path to the set of products that the path is part of.
     * 
     * @param packagePath   the package path to resolve
     * 
     * @return  the list of products that the path elements are part of.     
     */
    public Map<RTSCProduct, Set<IPath>> resolvePackagePath(Collection<IPath> packagePath) {        
        // Products keep the order in which their first repository appears in packagePath.
        Map<RTSCProduct, Set<IPath>> productsToRepositories = new LinkedHashMap<RTSCProduct, Set<IPath>>();
        
        for (IPath repository : packagePath) {
            RTSCProduct product = RTSCProduct.getAdapter(ProductDiscoveryManager.INSTANCE.findOwnerProduct(repository));
            // Repositories not owned by an RTSC product are skipped, so they appear under no key.
            if (product == null) {
                continue;
            }
            
            Set<IPath> repositories = productsToRepositories.get(product);
            if (repositories == null) {
                productsToRepositories.put(product, repositories = new HashSet<IPath>());
            }
            
            repositories.add(repository);
        }
        
        return productsToRepositories;        
    }
    
    /**
     * Retrieves and clears the legacy setting for the product discovery path.
     * 
     * @return  Legacy product discovery path; <code>null</code> if the discovery
     * path setting is unspecified.
     */
    public Set<String> getLegacyProductDiscoveryPathSetting() {
        String legacySettingName = "org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDiscoveryManager.TOOL_DISCOVERY_PATH";
        Set<String> legacySetting = CommonCorePlugin.getDefault().getIDEServices().getSetting(legacySettingName);
        // The setting is cleared only when it holds a value, so this returns it at most once.
        // After the persist below, later calls return null.
        if (legacySetting == null || legacySetting.isEmpty()) {
            return null;
        }

        // clear the legacy setting 
        CommonCorePlugin.getDefault().getIDEServices().setSetting(legacySettingName, null);
        CommonCorePlugin.getDefault().getIDEServices().persistSettings();
        
        return legacySetting;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected Set<File> getToolDiscoverySearchPath() {
        // must trim out any non-P2 random discovery path elements
        Set<File> discoverySearchPath = super.getToolDiscoverySearchPath();
        Set<File> discoverySearchPath_trimmed = new LinkedHashSet<File>();
        for (File location : discoverySearchPath) {
            // Only locations that are currently installed extension sites are kept, in their
            // original order.
            if (!ExtensionSiteDiscoveryManager.INSTANCE.getInstalledSites().contains(location)) {
                continue;
            }
            
            discoverySearchPath_trimmed.add(location);
        }
        return discoverySearchPath_trimmed;
    }

    /**
     * {@inheritDoc}
     */
    protected Set<IPath> getToolDiscoveryPath() {
        Set<IPath> discoveryPath = new LinkedHashSet<IPath>();

        // add product locations
        discoveryPath.addAll(ProductDiscoveryManager.INSTANCE.getProductDiscoveryPath());
        
        // add installation sites locations
        for (File installedSite : ExtensionSiteDiscoveryManager.INSTANCE.getInstalledSites()) {
            discoveryPath.add(Path.fromOSString(installedSite.getAbsolutePath()));
        }
        
        return discoveryPath;
    }
    
    /**
     * {@inheritDoc}
     */
    public Set<IPath> getDefaultDiscoveryPath() {
        return ProductDiscoveryManager.INSTANCE.getDefaultDiscoveryPath();
    }
    
    /**
     * {@inheritDoc}
     */
    public Set<ADiscoveryManager.PathEntry> getDiscoveryPath() {
        return ProductDiscoveryManager.INSTANCE.getDiscoveryPath();
    }
    
    /**
     * {@inheritDoc}
     */
    public void addToDiscoveryPath(Set<IPath> dirs, IProgressMonitor monitor) {
        ProductDiscoveryManager.INSTANCE.addToDiscoveryPath(dirs, monitor);
    }
    
    /**
     * {@inheritDoc} 
     */
    public Set<ProductDescriptor> getAllDiscoveredProductDescriptors() {
        Set<ProductDescriptor> discoveredProductDescriptors = new LinkedHashSet<ProductDescriptor>();
        
        // discovered site that are installed become products with the status of "ready"
        // non-installed sites become information units with the status of "discovered"
        for (ExtensionSite site : ExtensionSiteDiscoveryManager.INSTANCE.getAllDiscoveredExtensionSites()) {
            String id = site.getProductTypeId();
            String name = site.getProductTypeName();
            Version version = site.getProductVersion();
            XTIPath location = XTIPath.fromOSString(site.location.getAbsolutePath());
            
            // Installed sites are reported as READY, and sites that are only discovered as
            // DISCOVERED.
            ProductDescriptor.Status status = site.isInstalled() ? ProductDescriptor.Status.READY : ProductDescriptor.Status.DISCOVERED;
            
            discoveredProductDescriptors.add(new ProductDescriptor(id, name, version, location, ProductDescriptor.Style.P2, status));
        }
        
        return discoveredProductDescriptors;
    }
    
    /**
     * {@inheritDoc} 
     */
    public Map<ProductReference, File> resolveMissingProducts(Set<ProductReference> products) {
        Map<ProductReference, File> resolvedProducts = new LinkedHashMap<ProductReference, File>();
        
        for (ProductReference productRef : products) {
            IProduct product = productRef.getProduct();
            // A reference whose resolved product is weakly equivalent to the requested version
            // needs nothing. References that cannot be resolved are simply absent from the result.
            if (product != null && product.getVersion().isEquivalentTo(productRef.version, true)) {
                continue;
            }
            
            // find a site that supports the specified product type
            Set<ExtensionSite> discoveredExtensionSites = ExtensionSiteDiscoveryManager.INSTANCE.findAllDiscoveredExtensionSites(productRef.typeId);
            if (discoveredExtensionSites != null) {
                for (ExtensionSite site : discoveredExtensionSites) {
                    // The first discovered site with a weakly equivalent version is chosen.
                    if (site.getProductVersion().isEquivalentTo(productRef.version, true)) {
                        resolvedProducts.put(productRef, site.location);
                        break;
                    }
                }
            }
        }
        
        return resolvedProducts;
    }
          
    /**
     * {@inheritDoc} 
     */
    public boolean install(Set<IPath> discoveryPath, Map<IPath, FileFilter> discoveryFilters, IProgressMonitor monitor) throws CoreException {
         return ExtensionSiteDiscoveryManager.INSTANCE.discoverAndInstallExtensionSites(discoveryPath, discoveryFilters, null, monitor, null);
    }
        
    /**
     * {@inheritDoc} 
     */
    public boolean uninstall(Set<IProduct> products, IProgressMonitor monitor) throws CoreException {
        // filter out the set of RTSCProductDescriptor's from products
        Set<RTSCProductDescriptor> rtscProducts = new LinkedHashSet<RTSCProductDescriptor>();
        for (IProduct product : products) {
            // Products that are not RTSC descriptors are ignored. When none remain, false is
            // returned without calling the uninstaller.
            if (product instanceof RTSCProductDescriptor) {
                rtscProducts.add((RTSCProductDescriptor)product);
            }
        }
        
        if (!rtscProducts.isEmpty()) {
            return ExtensionSiteDiscoveryManager.INSTANCE.uninstallProducts(rtscProducts, monitor);
        }
        else {
            return false;
        }
    }
    
    /**
     * {@inheritDoc} 
     */
    public void postProcessDeclaredProductDescriptor(ProductDescriptor descriptor) {        
    }
    
    /**
     * {@inheritDoc} 
     */
    public void initializeDeclaredProduct(IProduct.Impl product, ProductDescriptor descriptor) {
        // Only products recognised as RTSC products are adapted; others are left unchanged.
        if (RTSCProduct.isRTSCProduct(product)) {
            RTSCProduct.adapt(product);
        }
    }
    
    /** 
     * {@inheritDoc} 
     */ 
    public ProductManifestReader.ProductManifest getManifest(File dir) { 
        return null;
    } 
        
    /** 
     * {@inheritDoc} 
     */ 
    public boolean isInstallableProduct(File dir) { 
        // Any directory that lies under an Eclipse extension root counts as installable.
        if (ExtensionSite.findEclipseExtensionRoot(dir) != null) {
            return true;
        }
    
        return false;
    } 
    
    /**
     * Returns the extension site discovery delegate installed via the 
     * org.eclipse.rtsc.xdctools.managedbuild.core.extensionSiteDiscoveryDelegate extension.
     * 
     * @return the extension site discovery delegate installed via the 
     * org.eclipse.rtsc.xdctools.managedbuild.core.extensionSiteDiscoveryDelegate extension.
     */
    private synchronized IExtensionSiteDiscoveryDelegate getExtensionSiteDiscoveryDelegate() {
        // The delegate is created lazily, under the instance lock, from the first configuration
        // element of the first extension only. If creation fails, the field stays null, so the
        // next call tries again. The result is null when no extension is contributed.
        if (extensionSiteDiscoveryDelegate == null) {
            // find the root extension point
            IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint(
                "org.eclipse.rtsc.xdctools.managedbuild.core.extensionSiteDiscoveryDelegate");
                
            // only the first extension is considered
            IExtension[] extensions = ep.getExtensions();
            if (extensions.length != 0) {
                IConfigurationElement[] configurationElements = extensions[0].getConfigurationElements();
                if (configurationElements.length != 0) {
                    // use the first defined delegate
                    IConfigurationElement elemDelegate = configurationElements[0]; 
                    try {
                        extensionSiteDiscoveryDelegate = (IExtensionSiteDiscoveryDelegate)elemDelegate.createExecutableExtension("class");
                    }
                    catch (CoreException ce) {
                        RTSCManagedBuildCorePlugin.log(ce);
                    }                    
                }
            }                
        }        
        
        return extensionSiteDiscoveryDelegate;
    }
    
    /**
     * Loads the info of P2-discovered products into the p2ProductInfos cache.
     */
    private synchronized void loadP2ProductInfos() {
        // The infos are read once for the life of the manager. doRefresh does not reset them, so
        // productInfo contributions that appear after the first refresh are not seen.
        if (p2ProductInfos != null) {
            return; // already loaded
        }
        
        p2ProductInfos = new HashMap<IPath, RTSCProductDescriptor.ProductInfo>();
        
        // find the root extension point
        IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint(
            "org.eclipse.rtsc.xdctools.ui.productInfo");
        if (ep == null) {
            return;
        }
        
        // find the extensions
        for (IExtension e : ep.getExtensions()) {
            // get the extension information element
            IConfigurationElement[] configurationElements = e.getConfigurationElements();
            for (IConfigurationElement infoElement : configurationElements) {
                if (!"info".equals(infoElement.getName())) {
                    continue;
                }
             
                // A missing attribute parses as false.
                boolean containsPlatforms = Boolean.parseBoolean(infoElement.getAttribute("containsRTSCPlatforms"));
                
                // get the ID of the plug-in that is a "container" for this extension
                Bundle b = Platform.getBundle(e.getContributor().getName());
                if (b != null) {
                    // find site that contributed the specified bundle
                    File siteLocation = ExtensionSiteDiscoveryManager.INSTANCE.findContributingSite(b);
                    if (siteLocation != null) {
                        IPath toolDirectory = Path.fromOSString(siteLocation.getAbsolutePath());
                        p2ProductInfos.put(toolDirectory, new RTSCProductDescriptor.ProductInfo(containsPlatforms));
                    }                    
                }
                
                // Only the first "info" element of each extension counts. The loop stops there
                // even when the contributing bundle or site could not be found.
                break;
            }
        }
    }
     
    /**
     * Loads all RTSC products declared via the rtscProducts extension point.
     */
    private synchronized void loadP2InstalledProducts() {
        // This set is rebuilt on every refresh, unlike p2ProductInfos.
        p2InstalledProducts = new LinkedHashSet<RTSCProductDescriptor>();
        
        // find the root extension point
        IExtensionPoint ep = Platform.getExtensionRegistry().getExtensionPoint(
            "org.eclipse.rtsc.xdctools.managedbuild.core.rtscProducts");
        
        // find the extensions
        for (IExtension e : ep.getExtensions()) {
            // get the list of <product> elements
            IConfigurationElement[] productElements = e.getConfigurationElements();
            
            // process the product declarations
            for (IConfigurationElement productElement : productElements) {
                String version = productElement.getAttribute("version");
                String productTypeId = productElement.getAttribute("productTypeId");
                try {
                    RTSCProductType productType = RTSCManagedBuildCorePlugin.getDefault().getProductType(productTypeId);
                    if (productType == null) {
                        // An unknown product type skips only this element. The exception is logged
                        // in the catch below, and the remaining declarations are still processed.
                        throw new CoreException(RTSCManagedBuildCorePlugin.createStatus(IStatus.ERROR, 0, "Undefined RTSC product-type '" + productTypeId + "' referenced by plugin " + e.getContributor().getName() + '.', null));
                    }
                            
                    // get the ID of the plug-in that is a "container" for this extension
                    Bundle b = Platform.getBundle(e.getContributor().getName());
                    if (b != null) {
                        // find site that contributed the specified bundle
                        File siteLocation = ExtensionSiteDiscoveryManager.INSTANCE.findContributingSite(b);
                        if (siteLocation != null) {
                            IPath toolDirectory = Path.fromOSString(siteLocation.getAbsolutePath());
                            RTSCProductDescriptor product = (RTSCProductDescriptor)processToolDeclaration(
                                Version.parse(version), toolDirectory, productType);
                            if (product != null) { // should never be null, but just in case                                
                                p2InstalledProducts.add(product);
                                
                                String compilerIncludePath = productElement.getAttribute("compilerIncludePath");
                                if (compilerIncludePath != null) {
                                    product.addCompilerIncludePath(compilerIncludePath);
                                }
                                
                                String linkerLibraryPath = productElement.getAttribute("linkerLibraryPath");
                                if (linkerLibraryPath != null) {
                                    product.addLinkerLibraryPath(linkerLibraryPath);
                                }
                                else {
                                    // linkerSearchPath is read only as a fallback when
                                    // linkerLibraryPath is absent, so at most one of the two is
                                    // added.
                                    linkerLibraryPath = productElement.getAttribute("linkerSearchPath");
                                    if (linkerLibraryPath != null) {
                                        product.addLinkerLibraryPath(linkerLibraryPath);
                                    }
                                }
                                
                                String linkerLibraries = productElement.getAttribute("linkerLibraries");
                                if (linkerLibraries != null) {
                                    product.addLinkerLibraries(linkerLibraries);
                                }
                                
                                String compilerSymbols = productElement.getAttribute("compilerSymbols");
                                if (compilerSymbols != null) {
                                    product.addCompilerSymbols(compilerSymbols);
                                }
                                
                                String sysConfigManifest = productElement.getAttribute("sysConfigManifest");
                                if (sysConfigManifest != null) {
                                    // Manifest, resource and export locations are resolved
                                    // relative to the contributing site directory, not the bundle.
                                    product.setSysConfigManifest(toolDirectory.append(sysConfigManifest));
                                }
                                
                                // add resource locations
                                for (IConfigurationElement resourcesElement : productElement.getChildren("resources")) {
                                    String location = resourcesElement.getAttribute("location");
                                    if (location != null) {
                                        product.addResourceLocation(toolDirectory.append(location));
                                    }
                                }
                                
                                // add export locations
                                for (IConfigurationElement exportElement : productElement.getChildren("export")) {
                                    String location = exportElement.getAttribute("location");
                                    String macroName = exportElement.getAttribute("macroName");
                                    // An export entry needs both a location and a macro name;
                                    // entries missing either are dropped without logging.
                                    if (location != null && macroName != null) {
                                        product.addExportLocation(macroName, toolDirectory.append(location));
                                    }
                                }
                                
                                // add deprecated export locations
                                for (IConfigurationElement exportElement : productElement.getChildren("deprecatedExport")) {
                                    String location = exportElement.getAttribute("location");
                                    String macroName = exportElement.getAttribute("macroName");
                                    if (location != null && macroName != null) {
                                        product.addDeprecatedExportLocation(macroName, toolDirectory.append(location));
                                    }
                                }
                            }
                        }                    
                    }                    
                }
                catch (CoreException ce) {
                    RTSCManagedBuildCorePlugin.log(ce);
                }                
            }
        }
    }  
}
