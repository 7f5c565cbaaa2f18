/*
 * Finds product directories that can act as p2 extension sites, and installs or uninstalls their
 * features in the running p2 profile. It records which site contributed which features in an
 * ExtensionSiteRegistry. Discovery expands a search path into directories and keeps those that are
 * installable and have an Eclipse extension root, after exclusion, per-directory filter and legacy
 * checks. Installation loads each site as a temporary repository, gathers its group IUs, resolves
 * and runs a p2 install, then applies a pending registry change. Uninstall and deleted-site
 * cleanup run a p2 uninstall and then may reinstall a remaining product of each affected type. The
 * install and uninstall paths return true only when a p2 provisioning job actually ran, which
 * callers treat as a need to restart.
 */
package org.eclipse.rtsc.project.core.extdiscovery;

import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.core.internal.headless.IHeadlessProgressReporter;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.reader.ProductManifestReader;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URI;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.UIServices;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.InstallOperation;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UninstallOperation;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.rtsc.project.core.RTSCProjectCoreMessages;
import org.eclipse.rtsc.project.core.RTSCProjectCoreTracing;
import org.eclipse.rtsc.xdctools.managedbuild.core.RTSCManagedBuildCorePlugin;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDescriptor;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDiscoveryManager;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductType;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Process-wide singleton owning the p2 agent, the site registry and a cache of discovered sites;
 * most public entry points are synchronized on it, so discovery and installation calls do not
 * interleave.
 */
@SuppressWarnings("restriction")
public class ExtensionSiteDiscoveryManager {

    /**
     * Looked up once at class initialization; it is compared by identity with each product's type,
     * so xdctools products get their own uninstall rules and are never reinstalled.
     */
    private static final RTSCProductType XDCTOOLS_PRODUCT_TYPE =
        RTSCManagedBuildCorePlugin.getDefault().getProductType("com.ti.rtsc.XDCtools");

    /**
     * Created eagerly when the class loads, so the first touch of this class already connects to
     * p2, registers the trust service, loads the registry and scans the default discovery path.
     */
    public static final ExtensionSiteDiscoveryManager INSTANCE = new ExtensionSiteDiscoveryManager();

    /**
     * Taken from the OSGi service registry in the constructor; every repository manager and
     * provisioning session in this class comes from this one agent.
     */
    private final IProvisioningAgent p2Agent;
    /**
     * Persistent record of registered sites and the features each installed; changes go through
     * pending changes that are applied only after p2 succeeds.
     */
    private final ExtensionSiteRegistry extensionSiteRegistry;

    /**
     * Extension roots found on the default discovery path at construction; in incremental mode
     * these are skipped so only sites outside that startup set are discovered. It stays empty in
     * headless mode.
     */
    private final Set<File> defaultExtensionSiteDirectoriesSnapshot;

    /**
     * Valid discovered sites grouped by product type id; null until the first full discovery, then
     * replaced as a whole by each later full discovery rather than merged.
     */
    private Map<String, Set<ExtensionSite>> allDiscoveredExtensionSites;

    /**
     * When true, discovery drops every site whose isLegacyFormat returns true before it reaches
     * any result map.
     */
    public boolean ignoreLegacyProducts;
    /**
     * When true, discovery uses the startup snapshot as its exclusion set.
     */
    public boolean incrementalMode;

    /**
     * Registered with the p2 agent so its credential and trust questions are answered by code,
     * with no user prompt.
     */
    private class TrustService extends UIServices {

        /**
         * Both credential callbacks return null, so a repository that asks for a login gets none
         * from this service.
         */
        @Override
        public UIServices.AuthenticationInfo getUsernamePassword(String location) {
            // not implemented
            return null;
        }
        @Override
        public UIServices.AuthenticationInfo getUsernamePassword(String location, UIServices.AuthenticationInfo previousInfo) {
            // not implemented
            return null;
        }
        /**
         * The TrustInfo arguments are the certificates to trust (none added), whether to remember
         * the decision (no) and whether to trust unsigned content (yes).
         */
        @Override
        public UIServices.TrustInfo getTrustInfo(Certificate[][] untrustedChains, String[] unsignedDetail) {
            // trust no certificate that p2 does not trust already; unsigned content is accepted,
            // as the product sites on this machine are not signed
            return new UIServices.TrustInfo(null, false, true);
        }
    }

    /**
     * The agent must be obtained before the trust service can be registered on it; the registry
     * and snapshot follow, since the snapshot scan needs no agent.
     */
    private ExtensionSiteDiscoveryManager() {
        // obtain the P2 provisioning agent
        BundleContext ctx = RTSCManagedBuildCorePlugin.getDefault().getBundle().getBundleContext();
        ServiceReference<?> srAgent = ctx.getServiceReference(IProvisioningAgent.SERVICE_NAME);
        p2Agent = (IProvisioningAgent) ctx.getService(srAgent);
        // From here on, trust and authentication questions raised by p2 operations of this agent
        // go to TrustService.
        p2Agent.registerService(UIServices.SERVICE_NAME, new TrustService());

        extensionSiteRegistry = ExtensionSiteRegistry.load(
                CommonCorePlugin.getDefault().getCurrentP2Context());

        // snapshot of the extension-site directories in the default discovery path
        Set<File> defaultExtensionSiteDirectories = new LinkedHashSet<File>();
        // Headless runs skip the scan, so incremental mode there excludes nothing.
        if (!CommonCorePlugin.inHeadlessMode()) {
            // The default path is expanded into concrete directories, and each is checked with no
            // exclusion set, no filter and no progress monitor.
            for (File dir : ProductDiscoveryManager.toSearchPath(ProductDiscoveryManager.INSTANCE.super_getDefaultDiscoveryPath())) {
                collectInstallableExtensionSiteDirectories(dir, defaultExtensionSiteDirectories, null, null, null);
            }
        }
        defaultExtensionSiteDirectoriesSnapshot = Collections.unmodifiableSet(defaultExtensionSiteDirectories);
    }

    public Set<File> getInstalledSites() {
        return extensionSiteRegistry.getRegisteredSites();
    }

    /**
     * Delegates to the registry to find the registered site whose features provide the given
     * bundle; the result comes straight from the registry.
     */
    public File findContributingSite(Bundle b) {
        return extensionSiteRegistry.findContributingSite(b);
    }

    /**
     * Narrows the not-yet-installed sites to those lying under a location of the filtered
     * discovery path (getProductDiscoveryPath(true)). It runs the full discovery first, so the
     * shared cache is refreshed as a side effect.
     */
    public synchronized Map<File, ExtensionSite> discoverExtensionSites_ready(IProgressMonitor monitor) throws CoreException {
        Map<File, ExtensionSite> unfilteredExtensionSites = discoverExtensionSites_available(monitor);
        Map<File, ExtensionSite> filteredExtensionSites = new LinkedHashMap<File, ExtensionSite>();
        Set<IPath> filteredDiscoveryPath = ProductDiscoveryManager.INSTANCE.getProductDiscoveryPath(true);
        for (Entry<File, ExtensionSite> e : unfilteredExtensionSites.entrySet()) {
            for (IPath location : filteredDiscoveryPath) {
                // isPrefixOf compares whole segments: /opt/ti is a prefix of /opt/ti/pkg_1 but not
                // of /opt/tix/pkg_1. A site under two listed locations is put twice under the same
                // key, so it still appears once.
                if (location.isPrefixOf(Path.fromOSString(e.getValue().location.getAbsolutePath()))) {
                    filteredExtensionSites.put(e.getKey(), e.getValue());
                }
            }
        }
        return filteredExtensionSites;
    }

    /**
     * Keeps only sites whose isInstalled is false, preserving the discovery order of the full
     * result.
     */
    public synchronized Map<File, ExtensionSite> discoverExtensionSites_available(IProgressMonitor monitor) throws CoreException {
        Map<File, ExtensionSite> unfilteredExtensionSites = discoverExtensionSites_all(monitor);
        Map<File, ExtensionSite> filteredExtensionSites = new LinkedHashMap<File, ExtensionSite>();
        for (Entry<File, ExtensionSite> e : unfilteredExtensionSites.entrySet()) {
            if (!e.getValue().isInstalled()) {
                filteredExtensionSites.put(e.getKey(), e.getValue());
            }
        }
        return filteredExtensionSites;
    }

    /**
     * Scans the unfiltered search path and returns every site found, invalid ones included, while
     * the cache receives only valid ones grouped by product type.
     */
    public synchronized Map<File, ExtensionSite> discoverExtensionSites_all(IProgressMonitor monitor) throws CoreException {
        Set<File> unfilteredSearchPath = ProductDiscoveryManager.INSTANCE.getProductDiscoverySearchPath(false);
        Map<File, ExtensionSite> unfilteredExtensionSites =
                discoverExtensionSites(unfilteredSearchPath, null, monitor);
        Map<String, Set<ExtensionSite>> extensionSites = new HashMap<String, Set<ExtensionSite>>();
        for (ExtensionSite extensionSite : unfilteredExtensionSites.values()) {
            // Invalid products are left out of the cache only; they stay in the returned map.
            if (!extensionSite.isValidProduct()) {
                continue;
            }
            String productTypeId = extensionSite.getProductTypeId();
            // The set for a type id is created on its first site; LinkedHashSet keeps discovery
            // order and drops repeated sites.
            Set<ExtensionSite> productTypeExtensionSites = extensionSites.get(productTypeId);
            if (productTypeExtensionSites == null) {
                extensionSites.put(productTypeId,
                        (productTypeExtensionSites = new LinkedHashSet<ExtensionSite>()));
            }
            productTypeExtensionSites.add(extensionSite);
        }
        // Built in a local map first and assigned at the end, so the previous cache stays in place
        // if discovery throws; each group passes through ExtensionSite.sort before storing.
        allDiscoveredExtensionSites = new HashMap<String, Set<ExtensionSite>>();
        for (Entry<String, Set<ExtensionSite>> e : extensionSites.entrySet()) {
            allDiscoveredExtensionSites.put(e.getKey(), ExtensionSite.sort(e.getValue()));
        }
        return unfilteredExtensionSites;
    }

    /**
     * Expands the caller's discovery path, discovers sites on it and installs them, splitting
     * progress one unit to discovery and one to installation. An empty or null path returns false
     * without scanning.
     */
    public synchronized boolean discoverAndInstallExtensionSites(Set<IPath> discoveryPath,
            Map<IPath, FileFilter> discoveryFilters, String profileTag, IProgressMonitor monitor,
            IHeadlessProgressReporter reporter) throws CoreException {
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }
        if (reporter == null) {
            reporter = new IHeadlessProgressReporter.Null();
        }
        monitor.beginTask("", 2); //$NON-NLS-1$
        try {
            if ((discoveryPath == null) || discoveryPath.isEmpty()) {
                return false;
            }
            Set<File> searchPath = null;
            Map<File, FileFilter> searchFilters = null;
            // Filters are keyed by the caller's IPath but looked up by expanded directory, so each
            // location is expanded alone and its filter attached to every directory it yields.
            // Example: location L expands to d1 and d2 with filter F, giving d1→F and d2→F. If two
            // locations expand to the same directory, the one processed later sets its filter.
            if (discoveryFilters != null) {
                searchPath = new LinkedHashSet<File>();
                searchFilters = new HashMap<File, FileFilter>();
                for (IPath location : discoveryPath) {
                    Set<File> expandedLocation =
                        ProductDiscoveryManager.toSearchPath(Collections.singleton(location));
                    searchPath.addAll(expandedLocation);
                    FileFilter locationFilter = discoveryFilters.get(location);
                    if (locationFilter != null) {
                        for (File dir : expandedLocation) {
                            searchFilters.put(dir, locationFilter);
                        }
                    }
                }
            } else {
                // Without filters the whole path is expanded in one call.
                searchPath = ProductDiscoveryManager.toSearchPath(discoveryPath);
            }
            Map<File, ExtensionSite> discoveredExtensionSites =
                    discoverExtensionSites(searchPath, searchFilters, new SubProgressMonitor(monitor, 1));
            return installExtensionSites(discoveredExtensionSites, profileTag,
                    new SubProgressMonitor(monitor, 1), reporter);
        } finally {
            monitor.done();
        }
    }

    /**
     * Turns a search path into sites keyed by site.location: candidate roots are collected first,
     * then an ExtensionSite is built for each with the current p2 context. Progress is one unit
     * per search entry plus three for building sites.
     */
    @SuppressWarnings("null")
    private synchronized Map<File, ExtensionSite> discoverExtensionSites(Set<File> searchPath,
            Map<File, FileFilter> searchFilters, IProgressMonitor monitor) throws CoreException {
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }
        monitor.beginTask(RTSCProjectCoreMessages.extensionSiteDiscoveryManager_task_searchingForSites,
                (searchPath.size() + 3));
        try {
            // An empty path yields an empty map; the finally block still closes the monitor.
            if ((searchPath == null) || searchPath.isEmpty()) {
                return Collections.emptyMap();
            }
            if (searchFilters == null) {
                searchFilters = Collections.emptyMap();
            }
            CommonCorePlugin.P2Context p2 = CommonCorePlugin.getDefault().getCurrentP2Context();
            // Without a current p2 context no sites are built and an empty map is returned.
            if (p2 == null) {
                return Collections.emptyMap();
            }
            // A root reached from several search entries is kept once, in the order first found.
            Set<File> extensionDirs = new LinkedHashSet<File>();
            Set<File> exclusionSet = null;
            if (incrementalMode) {
                exclusionSet = defaultExtensionSiteDirectoriesSnapshot;
            }
            // Cancellation is checked before each entry and surfaces as
            // OperationCanceledException, which propagates past callers since they catch only
            // CoreException.
            for (File dir : searchPath) {
                if (monitor.isCanceled()) {
                    throw new OperationCanceledException();
                }
                collectInstallableExtensionSiteDirectories(dir, extensionDirs, exclusionSet,
                        searchFilters.get(dir), new SubProgressMonitor(monitor, 1));
            }
            Map<File, ExtensionSite> discoveredExtensionSites = new LinkedHashMap<File, ExtensionSite>();
            for (File extensionDir : extensionDirs) {
                if (monitor.isCanceled()) {
                    throw new OperationCanceledException();
                }
                ExtensionSite site = new ExtensionSite(extensionDir, p2);
                if (site.isLegacyFormat() && ignoreLegacyProducts) {
                    continue;
                }
                // Keyed by site.location, so two roots producing the same location keep only the
                // later site.
                discoveredExtensionSites.put(site.location, site);
            }
            monitor.worked(3);
            return discoveredExtensionSites;
        } finally {
            monitor.done();
        }
    }

    /**
     * Installs the features of the given sites that are neither installed nor in error, then tags
     * the new profile state and removes the temporary repositories. Each site gets ten units of
     * work: three for collecting its features and seven for installing, while a skipped site uses
     * its ten at once.
     */
    public synchronized boolean installExtensionSites(Map<File, ExtensionSite> sites, String profileTag,
            IProgressMonitor monitor, IHeadlessProgressReporter reporter) throws CoreException {
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }
        if (reporter == null) {
            reporter = new IHeadlessProgressReporter.Null();
        }
        monitor.beginTask(RTSCProjectCoreMessages.extensionSiteDiscoveryManager_task_installingSites,
                (sites.size() * 10));
        boolean doRestart = false;
        try {
            // An empty map returns false before any repository is touched.
            if (sites.isEmpty()) {
                return false;
            }
            CommonCorePlugin.P2Context p2 = CommonCorePlugin.getDefault().getCurrentP2Context();
            Map<String, IInstallableUnit> featuresToInstall = new LinkedHashMap<String, IInstallableUnit>();
            Map<File, Set<IInstallableUnit>> extensionSitesToRegister =
                new LinkedHashMap<File, Set<IInstallableUnit>>();
            Set<URI> repositoriesToCleanUp = new LinkedHashSet<URI>();
            // The same managers are handed to feature collection and installation, so the
            // repositories added while collecting are exactly those removed in the finally block.
            IMetadataRepositoryManager metadataManager =
                (IMetadataRepositoryManager) p2Agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
            IArtifactRepositoryManager artifactManager =
                (IArtifactRepositoryManager) p2Agent.getService(IArtifactRepositoryManager.SERVICE_NAME);
            try {
                Set<ExtensionSite> sitesToInstall = new LinkedHashSet<ExtensionSite>();
                for (ExtensionSite site : sites.values()) {
                    if (monitor.isCanceled()) {
                        throw new OperationCanceledException();
                    }
                    if (site.isInstalled()) {
                        monitor.worked(10);
                        continue;
                    }
                    // Each site's error is checked against all candidate sites passed in; a site
                    // with an error is skipped without being reported.
                    String error = site.getError(sites.values());
                    if (error != null) {
                        monitor.worked(10);
                        continue;
                    }
                    reporter.note("Discovered new extension-site: %1$s", site.location.getAbsolutePath());
                    sitesToInstall.add(site);
                    // Features from every site merge into one map keyed by feature id, so across
                    // sites only the highest version of each id is installed.
                    collectExtensionSiteFeaturesToInstall(site.location, featuresToInstall,
                            extensionSitesToRegister, repositoriesToCleanUp,
                            metadataManager, artifactManager, new SubProgressMonitor(monitor, 3));
                }
                // No features means no p2 work and a false result; the finally block still removes
                // the repositories added so far.
                if (featuresToInstall.isEmpty()) {
                    return false;
                }
                reporter.startTask("Installing new extension-sites"); //$NON-NLS-1$
                try {
                    // doRestart is true only when installFeatures actually ran a provisioning job;
                    // when p2 reports nothing to do, no tag is written.
                    doRestart = installFeatures(featuresToInstall.values(), extensionSitesToRegister,
                            metadataManager, artifactManager, new SubProgressMonitor(monitor, (7 * sitesToInstall.size())));
                    if (doRestart) {
                        // Re-read after the install so the profile id and timestamp below refer to
                        // the state just produced.
                        p2 = CommonCorePlugin.getDefault().getCurrentP2Context();
                        // A tag is built only when the caller gave none. Example: two non-legacy
                        // sites with shortened ids a and b at versions 1.0 and 2.0 yield
                        // "Installed a:1.0, b:2.0".
                        if (profileTag == null) {
                            StringBuilder sb_profileTag = new StringBuilder("Installed "); //$NON-NLS-1$
                            for (ExtensionSite site : sitesToInstall) {
                                if (site.isLegacyFormat()) {
                                    continue;
                                }
                                sb_profileTag.append(site.getShortenedProductFeatureId() + ':' +
                                        site.getProductFeatureVersion() + ", "); //$NON-NLS-1$
                            }
                            // The trailing ", " is cut; if no site was appended, the builder is
                            // cleared so a bare "Installed " is never used.
                            if (sb_profileTag.toString().endsWith(", ")) { //$NON-NLS-1$
                                sb_profileTag.setLength(sb_profileTag.length() - 2);
                            } else {
                                sb_profileTag.setLength(0);
                            }
                            // The new state's existing tag comes first. Example: existing "base"
                            // plus built "Installed a:1.0" gives "base; Installed a:1.0". With no
                            // existing tag the built text is used alone, and if both are empty the
                            // tag stays null and nothing is written.
                            profileTag =
                                p2.profileRegistry.getProfileStateProperties(p2.profile.getProfileId(),
                                        p2.profile.getTimestamp()).get("org.eclipse.equinox.p2.state.tag"); //$NON-NLS-1$
                            if (profileTag != null) {
                                if (sb_profileTag.length() != 0) {
                                    profileTag = profileTag + "; " + sb_profileTag.toString(); //$NON-NLS-1$
                                }
                            } else if (sb_profileTag.length() != 0) {
                                profileTag = sb_profileTag.toString();
                            }
                        }
                        // The tag is stored as the state property of the current profile's id and
                        // timestamp.
                        if (profileTag != null) {
                            p2.profileRegistry.setProfileStateProperty(p2.profile.getProfileId(),
                                    p2.profile.getTimestamp(), "org.eclipse.equinox.p2.state.tag", profileTag); //$NON-NLS-1$
                        }
                    }
                    reporter.endTask();
                } catch (CoreException cx) {
                    reporter.failTask();
                    throw cx;
                }
            } finally {
                // Every site URI was added to the cleanup set before loading, so repositories are
                // removed on success and failure alike, including ones the managers already knew
                // and only refreshed.
                for (URI repositoryToRemove : repositoriesToCleanUp) {
                    metadataManager.removeRepository(repositoryToRemove);
                    artifactManager.removeRepository(repositoryToRemove);
                }
            }
            return doRestart;
        } finally {
            monitor.done();
        }
    }

    /**
     * Uninstalls the registered features of each given product's site and unregisters those sites,
     * then reinstalls a remaining product where the removed one was the first of its type.
     * Progress is two units per product plus two, split between the uninstall and the reinstall
     * sub-tasks.
     */
    public boolean uninstallProducts(Set<RTSCProductDescriptor> productsToUninstall, IProgressMonitor monitor)
            throws CoreException {
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }
        monitor.beginTask(RTSCProjectCoreMessages.extensionSiteDiscoveryManager_task_uninstallingSites,
                ((productsToUninstall.size() * 2) + 2));
        Set<IInstallableUnit> featuresToUninstall = new LinkedHashSet<IInstallableUnit>();
        Set<File> sitesToUnregister = new LinkedHashSet<File>();
        Set<RTSCProductDescriptor> productsToReinstall = new LinkedHashSet<RTSCProductDescriptor>();
        try {
            int workToUninstallFeatures = 0;
            int workToReinstallProducts = 0;
            for (RTSCProductDescriptor product : productsToUninstall) {
                RTSCProductType productType = product.getDefinition().getType();
                // Every product's site is unregistered, even when the registry holds no features
                // for it.
                File siteLocation = product.getLocation().toFile();
                sitesToUnregister.add(siteLocation);
                Set<IInstallableUnit> siteFeatures = extensionSiteRegistry.getInstalledFeatures(siteLocation);
                // Without registry features there is nothing to uninstall for this site, so both
                // of its units are consumed at once.
                if (siteFeatures != null) {
                    // For xdctools only the product feature is uninstalled when one exists, and no
                    // other product is reinstalled.
                    if (productType == XDCTOOLS_PRODUCT_TYPE) {
                        boolean productFeatureFound = false;
                        for (IInstallableUnit siteFeature : siteFeatures) {
                            /*
                             * An xdctools site may hold several features, so
                             * pick the one that represents the actual product...
                             */
                            if (siteFeature.getId().contains(".product_")) { //$NON-NLS-1$
                                // found the one
                                featuresToUninstall.add(siteFeature);
                                productFeatureFound = true;
                                break;
                            }
                        }
                        if (!productFeatureFound) {
                            // no product feature, so uninstall all of the site's features
                            featuresToUninstall.addAll(siteFeatures);
                        }
                        monitor.worked(1);
                    } else {
                        featuresToUninstall.addAll(siteFeatures);
                        // findHighestVersionedProduct returns the first product of the type that
                        // getProducts yields; if that is the product being removed (by identity),
                        // the first one not also being uninstalled is queued for reinstall.
                        RTSCProductDescriptor highestVersionedProduct =
                            findHighestVersionedProduct(productType, null);
                        if (highestVersionedProduct == product) {
                            RTSCProductDescriptor nextHighestVersionedProduct =
                                findHighestVersionedProduct(productType, productsToUninstall);
                            if (nextHighestVersionedProduct != null) {
                                productsToReinstall.add(nextHighestVersionedProduct);
                                workToReinstallProducts++;
                            } else {
                                monitor.worked(1);
                            }
                        } else {
                            monitor.worked(1);
                        }
                    }
                    // Counts sites with features so the uninstall sub-monitor receives one unit
                    // per such site plus one.
                    workToUninstallFeatures++;
                } else {
                    monitor.worked(2);
                }
            }
            // Uninstall runs before reinstall. The reinstall call comes first in the || so it
            // always runs, and the result is true if either step ran a p2 job.
            boolean doRestart = uninstallFeatures(featuresToUninstall, sitesToUnregister,
                    new SubProgressMonitor(monitor, workToUninstallFeatures + 1));
            if (!productsToReinstall.isEmpty()) {
                doRestart = reinstallProducts(productsToReinstall,
                        new SubProgressMonitor(monitor, workToReinstallProducts + 1)) || doRestart;
            }
            return doRestart;
        } finally {
            monitor.done();
        }
    }

    /**
     * Runs a full discovery on first use and then answers from the cache; an unknown type id gives
     * null, as does a CoreException, which is logged.
     */
    public synchronized Set<ExtensionSite> findAllDiscoveredExtensionSites(String productTypeId) {
        try {
            if (allDiscoveredExtensionSites == null) {
                discoverExtensionSites_all(null);
            }
            return allDiscoveredExtensionSites.get(productTypeId);
        } catch (CoreException cx) {
            RTSCManagedBuildCorePlugin.log(cx);
            return null;
        }
    }

    /**
     * Returns the union of all cached groups; on a CoreException it is logged and the still-empty
     * set is returned.
     */
    public synchronized Set<ExtensionSite> getAllDiscoveredExtensionSites() {
        Set<ExtensionSite> discoveredExtensionSites = new LinkedHashSet<ExtensionSite>();
        try {
            if (allDiscoveredExtensionSites == null) {
                discoverExtensionSites_all(null);
            }
            for (Set<ExtensionSite> productTypeExtensionSites : allDiscoveredExtensionSites.values()) {
                discoveredExtensionSites.addAll(productTypeExtensionSites);
            }
            return discoveredExtensionSites;
        } catch (CoreException cx) {
            RTSCManagedBuildCorePlugin.log(cx);
        }
        return discoveredExtensionSites;
    }

    // returns TRUE if we need to restart, FALSE otherwise
    public synchronized boolean cleanUpDeletedExtensionSites(IProgressMonitor monitor,
            IHeadlessProgressReporter reporter) throws CoreException {
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }
        if (reporter == null) {
            reporter = new IHeadlessProgressReporter.Null();
        }
        monitor.beginTask(
            RTSCProjectCoreMessages.extensionSiteDiscoveryManager_task_uninstallingDeletedSites, 2);
        boolean doRestart = false;
        try {
            // Sites listed in the registry's deletedSites map, each with its installed features,
            // are uninstalled and unregistered; with none listed, the method returns false at
            // once.
            Map<File, Set<IInstallableUnit>> deletedSites = extensionSiteRegistry.deletedSites;
            if ((deletedSites == null) || deletedSites.isEmpty()) {
                return false;
            }
            Set<IInstallableUnit> featuresToUninstall = new LinkedHashSet<IInstallableUnit>();
            // The key set is passed straight to unregistration, so the same site set that is
            // uninstalled is also removed from the registry.
            Set<File> sitesToUnregister = deletedSites.keySet();
            boolean nonXDCtoolsProductDeleted = false; // implies must reinstall
            for (Entry<File, Set<IInstallableUnit>> e : deletedSites.entrySet()) {
                File deletedSite = e.getKey();
                Set<IInstallableUnit> siteFeatures = e.getValue();
                reporter.note("Found deleted extension-site: %1$s", deletedSite.getAbsolutePath());
                // Here xdctools is recognized by the site folder name starting with the type's
                // folder prefix, since only a File and its features are available.
                if (deletedSite.getName().startsWith(XDCTOOLS_PRODUCT_TYPE.getFolderPrefix())) {
                    boolean productFeatureFound = false;
                    for (IInstallableUnit siteFeature : siteFeatures) {
                        /*
                         * An xdctools site may hold several features, so
                         * pick the one that represents the actual product...
                         */
                        if (siteFeature.getId().contains(".product_")) { //$NON-NLS-1$
                            // found the one
                            featuresToUninstall.add(siteFeature);
                            productFeatureFound = true;
                            break;
                        }
                    }
                    if (!productFeatureFound) {
                        // no product feature, so uninstall all of the site's features
                        featuresToUninstall.addAll(siteFeatures);
                    }
                } else {
                    featuresToUninstall.addAll(siteFeatures);
                    // One deleted non-xdctools site is enough to reinstall a product of every
                    // non-xdctools type.
                    nonXDCtoolsProductDeleted = true;
                }
            }
            reporter.startTask("Uninstalling deleted extension-sites"); //$NON-NLS-1$
            try {
                doRestart = uninstallFeatures(featuresToUninstall, sitesToUnregister,
                        new SubProgressMonitor(monitor, 1));
                if (nonXDCtoolsProductDeleted) {
                    Set<RTSCProductDescriptor> productsToReinstall = new LinkedHashSet<RTSCProductDescriptor>();
                    // For each type other than xdctools, the first product getProducts returns is
                    // queued; types with no products add nothing.
                    for (RTSCProductType productType :
                            RTSCProductDiscoveryManager.INSTANCE.getProductTypes()) {
                        if (productType == XDCTOOLS_PRODUCT_TYPE) {
                            continue;
                        }
                        RTSCProductDescriptor highestVersionedProduct =
                            findHighestVersionedProduct(productType, null);
                        if (highestVersionedProduct != null) {
                            productsToReinstall.add(highestVersionedProduct);
                        }
                    }
                    if (!productsToReinstall.isEmpty()) {
                        // The reinstall call sits before || so it runs even when the uninstall
                        // already requested a restart.
                        doRestart = reinstallProducts(productsToReinstall, new SubProgressMonitor(monitor, 1)) || doRestart;
                    }
                }
                reporter.endTask();
            } catch (CoreException cx) {
                reporter.failTask();
                throw cx;
            }
            return doRestart;
        } finally {
            monitor.done();
        }
    }

    // returns TRUE if we need to restart, FALSE otherwise
    private boolean reinstallProducts(Set<RTSCProductDescriptor> productsToReinstall, IProgressMonitor monitor)
            throws CoreException {
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }
        monitor.beginTask(RTSCProjectCoreMessages.extensionSiteDiscoveryManager_task_reinstallingProducts,
                (productsToReinstall.size() + 1));
        try {
            // Follows the same collect-then-install flow as installExtensionSites, one unit per
            // product plus one for installing, but without installed or error checks and without
            // tagging the profile state.
            Map<String, IInstallableUnit> featuresToInstall = new LinkedHashMap<String, IInstallableUnit>();
            Map<File, Set<IInstallableUnit>> extensionSitesToRegister =
                new LinkedHashMap<File, Set<IInstallableUnit>>();
            Set<URI> repositoriesToCleanUp = new LinkedHashSet<URI>();
            IMetadataRepositoryManager metadataManager =
                (IMetadataRepositoryManager) p2Agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
            IArtifactRepositoryManager artifactManager =
                (IArtifactRepositoryManager) p2Agent.getService(IArtifactRepositoryManager.SERVICE_NAME);
            try {
                for (RTSCProductDescriptor product : productsToReinstall) {
                    collectExtensionSiteFeaturesToInstall(product.getLocation().toFile(),
                            featuresToInstall, extensionSitesToRegister, repositoriesToCleanUp,
                            metadataManager, artifactManager, new SubProgressMonitor(monitor, 1));
                }
                return installFeatures(featuresToInstall.values(), extensionSitesToRegister,
                        metadataManager, artifactManager, new SubProgressMonitor(monitor, 1));
            } finally {
                // The temporary repositories are removed whether installation succeeded or threw.
                for (URI repositoryToRemove : repositoriesToCleanUp) {
                    metadataManager.removeRepository(repositoryToRemove);
                    artifactManager.removeRepository(repositoryToRemove);
                }
            }
        } finally {
            monitor.done();
        }
    }

    /**
     * Loads a site directory as both a metadata and an artifact repository, queries its group IUs
     * and keeps each one that has no earlier candidate with the same id or has a higher version.
     * Example: site A holds f 1.0 and site B f 2.0; processed in that order both sets gain their f
     * and the shared map ends with f 2.0, but in the reverse order A's set stays empty.
     */
    private void collectExtensionSiteFeaturesToInstall(File site,
            Map<String, IInstallableUnit> out_featuresToInstall,
            Map<File, Set<IInstallableUnit>> out_extensionSitesToRegister,
            Set<URI> out_repositoriesToCleanUp, IMetadataRepositoryManager metadataManager,
            IArtifactRepositoryManager artifactManager, IProgressMonitor monitor) throws CoreException {
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }
        monitor.beginTask(RTSCProjectCoreMessages.extensionSiteDiscoveryManager_task_searchingForFeatures, 3);
        try {
            URI repositoryUri = site.toURI();
            if (RTSCProjectCoreTracing.TRACE__SITE_DISCOVERY) {
                RTSCProjectCoreTracing.trace(getClass(), "Processing repository: {0}...", //$NON-NLS-1$
                        repositoryUri);
            }
            // Recorded before loading, so the caller's cleanup also covers a repository whose load
            // throws.
            out_repositoriesToCleanUp.add(repositoryUri);
            IMetadataRepository metadataRepo = null;
            // A known repository is refreshed so features changed on disk are seen; an unknown one
            // is loaded and thereby added.
            if (metadataManager.contains(repositoryUri)) {
                metadataRepo = metadataManager.refreshRepository(repositoryUri,
                        new SubProgressMonitor(monitor, 2));
            } else {
                metadataRepo = metadataManager.loadRepository(repositoryUri,
                        new SubProgressMonitor(monitor, 2));
            }
            // The artifact side needs the site too, or the install job would find no artifacts to
            // fetch.
            if (artifactManager.contains(repositoryUri)) {
                artifactManager.refreshRepository(repositoryUri, new NullProgressMonitor());
            } else {
                artifactManager.addRepository(repositoryUri);
            }
            boolean addExtensionSite = false;
            Set<IInstallableUnit> siteFeaturesToInstall = new LinkedHashSet<IInstallableUnit>();
            Set<IInstallableUnit> siteFeatures =
                    metadataRepo.query(QueryUtil.createIUGroupQuery(), new SubProgressMonitor(monitor, 1)).toSet();
            if (!siteFeatures.isEmpty()) {
                addExtensionSite = true;
                for (IInstallableUnit feature : siteFeatures) {
                    IInstallableUnit conflictingFeature = out_featuresToInstall.get(feature.getId());
                    // Version compare decides ties across sites: an equal or lower version is left
                    // out of both the shared map and this site's set.
                    if ((conflictingFeature == null) ||
                            (feature.getVersion().compareTo(conflictingFeature.getVersion()) > 0)) {
                        siteFeaturesToInstall.add(feature);
                        out_featuresToInstall.put(feature.getId(), feature);
                    }
                }
            }
            // A site with any group IU is registered even if its set ends empty because every
            // feature lost to a higher version elsewhere.
            if (addExtensionSite) {
                out_extensionSitesToRegister.put(site, siteFeaturesToInstall);
            }
        } finally {
            monitor.done();
        }
    }

    // returns TRUE if we need to restart, FALSE otherwise
    private boolean installFeatures(Collection<IInstallableUnit> featuresToInstall,
            Map<File, Set<IInstallableUnit>> sitesToRegister, IMetadataRepositoryManager metadataManager,
            IArtifactRepositoryManager artifactManager, IProgressMonitor monitor) throws CoreException {
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }
        monitor.beginTask(RTSCProjectCoreMessages.extensionSiteDiscoveryManager_task_installingFeatures, 2);
        try {
            // Registration is staged first and applied only after p2 succeeds or reports nothing
            // to do, so a failed or cancelled install leaves the registry unchanged.
            PendingExtensionSiteRegistryChange pendingExtensionSiteRegistryChange = extensionSiteRegistry.newPendingChange();
            pendingExtensionSiteRegistryChange.registerSites(sitesToRegister);
            boolean doRestart = false;
            if (!featuresToInstall.isEmpty()) {
                if (RTSCProjectCoreTracing.TRACE__SITE_DISCOVERY) {
                    RTSCProjectCoreTracing.trace(getClass(), "Installing features: {0}", //$NON-NLS-1$
                            featuresToInstall);
                }
                ProvisioningSession session = new ProvisioningSession(p2Agent);
                InstallOperation op = new InstallOperation(session, featuresToInstall);
                // Resolution is limited to the sites being registered plus known system and local
                // artifact repositories under the install location. Example: install at
                // file:/opt/app/ adds file:/opt/app/p2/repo but not file:/home/u/repo.
                Set<URI> repositoriesToContact = new LinkedHashSet<URI>();
                for (File siteToRegister : sitesToRegister.keySet()) {
                    repositoriesToContact.add(siteToRegister.toURI());
                }
                try {
                    URI installLocationURI =
                            FileLocator.toFileURL(Platform.getInstallLocation().getURL()).toURI();
                    for (URI uri : artifactManager.getKnownRepositories(
                            IArtifactRepositoryManager.REPOSITORIES_SYSTEM | IArtifactRepositoryManager.REPOSITORIES_LOCAL)) {
                        if (uri.toString().startsWith(installLocationURI.toString())) {
                            repositoriesToContact.add(uri);
                        }
                    }
                } catch (Exception x) {
                    RTSCManagedBuildCorePlugin.log(x);
                }
                // The same scope is used for metadata and artifacts, so p2 neither resolves nor
                // downloads from anywhere else.
                URI[] repositoryScope =
                        repositoriesToContact.toArray(new URI[repositoriesToContact.size()]);
                op.getProvisioningContext().setMetadataRepositories(repositoryScope);
                op.getProvisioningContext().setArtifactRepositories(repositoryScope);
                IStatus resolution =
                        op.resolveModal(new SubProgressMonitor(monitor, 1));
                if (RTSCProjectCoreTracing.TRACE__SITE_DISCOVERY) {
                    RTSCProjectCoreTracing.trace(getClass(), "Resolution-status: {0}", //$NON-NLS-1$
                            resolution);
                }
                boolean p2HasNothingToDo = false;
                // A new MultiStatus starts at OK and takes the highest severity of the children
                // added, so dropping the code-10050 children recomputes the severity. Example:
                // children {10050 ERROR, INFO} become an INFO status with p2HasNothingToDo set, so
                // the registry is applied with no job and no restart.
                if (resolution instanceof MultiStatus) {
                    // Strip out "already installed" statuses; they mean p2 has nothing to do
                    final int PROFILE_ALREADY_CONTAINS_REQUESTED_IU_REQUEST__ERROR = 10050;
                    MultiStatus multiStatus = (MultiStatus) resolution;
                    resolution = new MultiStatus(multiStatus.getPlugin(), multiStatus.getCode(),
                            multiStatus.getMessage(), multiStatus.getException());
                    for (IStatus childStatus : multiStatus.getChildren()) {
                        if (childStatus.getCode() == PROFILE_ALREADY_CONTAINS_REQUESTED_IU_REQUEST__ERROR) {
                            p2HasNothingToDo = true;
                        } else {
                            ((MultiStatus) resolution).add(childStatus);
                        }
                    }
                }
                // Cancel is checked before error, and both before the nothing-to-do case, so a
                // real error is thrown even when some IUs were already present.
                if (resolution.getSeverity() == IStatus.CANCEL) {
                    throw new OperationCanceledException();
                } else if (resolution.getSeverity() == IStatus.ERROR) {
                    throw new CoreException(resolution);
                } else if (p2HasNothingToDo) {
                    pendingExtensionSiteRegistryChange.apply();
                } else {
                    // The plan is captured before the job runs, so the registry change holds what
                    // p2 was asked to change.
                    pendingExtensionSiteRegistryChange.captureSnapshot(op.getProvisioningPlan());
                    IStatus installationStatus = op.getProvisioningJob(null).
                            runModal(new SubProgressMonitor(monitor, 1));
                    if (RTSCProjectCoreTracing.TRACE__SITE_DISCOVERY) {
                        RTSCProjectCoreTracing.trace(getClass(), "Installation-status: {0}", //$NON-NLS-1$
                                installationStatus);
                    }
                    if (installationStatus.getSeverity() == IStatus.CANCEL) {
                        throw new OperationCanceledException();
                    } else if (installationStatus.getSeverity() == IStatus.ERROR) {
                        throw new CoreException(installationStatus);
                    } else {
                        // Warnings and info count as success: the registry change is applied and a
                        // restart requested.
                        pendingExtensionSiteRegistryChange.apply();
                        doRestart = true;
                    }
                }
            } else {
                // With no features, sites with empty feature sets are still registered, and no
                // restart is requested.
                if (!sitesToRegister.isEmpty()) {
                    pendingExtensionSiteRegistryChange.apply();
                }
                if (RTSCProjectCoreTracing.TRACE__SITE_DISCOVERY) {
                    RTSCProjectCoreTracing.trace(getClass(), "No product-feature found!"); //$NON-NLS-1$
                }
            }
            return doRestart;
        } finally {
            monitor.done();
        }
    }

    // returns TRUE if we need to restart, FALSE otherwise
    private boolean uninstallFeatures(Collection<IInstallableUnit> featuresToUninstall,
            Set<File> sitesToUnregister, IProgressMonitor monitor) throws CoreException {
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }
        monitor.beginTask(RTSCProjectCoreMessages.extensionSiteDiscoveryManager_task_uninstallingFeatures, 2);
        try {
            // Unregistration is staged and applied only after a successful uninstall job, or at
            // once when there is nothing to uninstall; a resolution error throws before any job
            // runs.
            PendingExtensionSiteRegistryChange pendingExtensionSiteRegistryChange = extensionSiteRegistry.newPendingChange();
            pendingExtensionSiteRegistryChange.unregisterSites(sitesToUnregister);
            boolean doRestart = false;
            if (!featuresToUninstall.isEmpty()) {
                if (RTSCProjectCoreTracing.TRACE__SITE_DISCOVERY) {
                    RTSCProjectCoreTracing.trace(getClass(), "Uninstalling features: {0}", //$NON-NLS-1$
                            featuresToUninstall);
                }
                ProvisioningSession session = new ProvisioningSession(p2Agent);
                UninstallOperation op = new UninstallOperation(session, featuresToUninstall);
                IStatus resolutionStatus =
                        op.resolveModal(new SubProgressMonitor(monitor, 1));
                if (RTSCProjectCoreTracing.TRACE__SITE_DISCOVERY) {
                    RTSCProjectCoreTracing.trace(getClass(), "Resolution-status: {0}", //$NON-NLS-1$
                            resolutionStatus);
                }
                if (resolutionStatus.getSeverity() == IStatus.ERROR) {
                    throw new CoreException(resolutionStatus);
                }
                // The plan is captured before the job so the registry change matches what was
                // removed.
                pendingExtensionSiteRegistryChange.captureSnapshot(op.getProvisioningPlan());
                IStatus uninstallationStatus =
                        op.getProvisioningJob(null).runModal(new SubProgressMonitor(monitor, 1));
                if (RTSCProjectCoreTracing.TRACE__SITE_DISCOVERY) {
                    RTSCProjectCoreTracing.trace(getClass(), "Uninstallation-status: {0}", //$NON-NLS-1$
                            uninstallationStatus);
                }
                if (uninstallationStatus.getSeverity() == IStatus.CANCEL) {
                    throw new OperationCanceledException();
                } else if (uninstallationStatus.getSeverity() == IStatus.ERROR) {
                    throw new CoreException(uninstallationStatus);
                } else {
                    pendingExtensionSiteRegistryChange.apply();
                    doRestart = true;
                }
            } else {
                pendingExtensionSiteRegistryChange.apply();
            }
            // Reached only on success; each unregistered site's URI is then dropped from both
            // repository managers.
            IMetadataRepositoryManager metadataRepositoryManager =
                (IMetadataRepositoryManager) p2Agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
            IArtifactRepositoryManager artifactRepositoryManager =
                (IArtifactRepositoryManager) p2Agent.getService(IArtifactRepositoryManager.SERVICE_NAME);
            for (File siteToUnregister : sitesToUnregister) {
                metadataRepositoryManager.removeRepository(siteToUnregister.toURI());
                artifactRepositoryManager.removeRepository(siteToUnregister.toURI());
            }
            return doRestart;
        } finally {
            monitor.done();
        }
    }

    /**
     * Adds the Eclipse extension root of dir when dir is an installable product that has such a
     * root, its canonical form is not in the exclusion set, and the filter, if any, accepts the
     * root. An IOException from canonicalization skips the directory silently.
     */
    private void collectInstallableExtensionSiteDirectories(File dir,
            Set<File> out_extensionSiteDirs, Set<File> exclusionSet, FileFilter siteFilter,
            IProgressMonitor monitor) {
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }
        if (monitor.isCanceled()) {
            throw new OperationCanceledException();
        }
        if (!ProductManifestReader.INSTANCE.isInstallableProduct(dir)) {
            return;
        }
        File extensionRoot = ExtensionSite.findEclipseExtensionRoot(dir);
        if (extensionRoot == null) {
            return;
        }
        try {
            // The canonical form of the root is looked up, so a root reached through another path
            // spelling still matches.
            if ((exclusionSet != null) && exclusionSet.contains(extensionRoot.getCanonicalFile())) {
                return;
            }
            if ((siteFilter != null) && !siteFilter.accept(extensionRoot)) {
                return;
            }
        } catch (IOException e) {
            return;
        }
        // The root itself is stored, not its canonical form.
        out_extensionSiteDirs.add(extensionRoot);
    }

    /**
     * Returns the first product of the type that getProducts yields and that is not in the
     * exclusion set, or null if none remains; the result relies on the order getProducts returns.
     */
    private RTSCProductDescriptor findHighestVersionedProduct(RTSCProductType productType,
            Set<RTSCProductDescriptor> exclusionSet) {
        for (RTSCProductDescriptor p :
            RTSCProductDiscoveryManager.INSTANCE.getProducts(productType)) {
            if (exclusionSet != null && exclusionSet.contains(p)) {
                continue;
            }
            return p;
        }
        return null;
    }

}
