/*
 * Wraps a discovered product in an RTSC adapter that reads its "rtsc.*" properties to supply
 * package repository locations, target and platform mappings, and macro names. Legacy descriptors
 * are forwarded to the wrapped delegate for most queries, while target and platform lookups return
 * null for them. Mapping files and the repository set are loaded on first use and cached in
 * fields. When no mapping file is declared, a fixed path under the product location is probed.
 * getAdapter reuses an existing RTSCProduct adapter, or creates one on demand only for a legacy
 * descriptor that has no adapter yet.
 */
package org.eclipse.rtsc.xdctools.managedbuild.core.products;

import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.core.variables.ProductPathVariableResolver;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.rtsc.project.core.RTSCProjectCoreMessages;
import org.eclipse.rtsc.project.core.products.PlatformMapping;
import org.eclipse.rtsc.project.core.products.TargetMapping;
import org.eclipse.rtsc.xdctools.managedbuild.core.RTSCManagedBuildCorePlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class RTSCProduct extends IProduct.Adapter {
    /**
     * The product must be non-null, since getProperties is always called before the instanceof
     * test is reached.
     */
    static boolean isRTSCProduct(IProduct product) {
        // a product is treated as RTSC if it declares repositories or is a legacy descriptor
        if (!product.getProperties().containsKey("rtsc.repositories") && !(product instanceof RTSCProductDescriptor)) { //$NON-NLS-1$
            return false;
        }

        return true;
    }

    /**
     * The new adapter is registered on the product through setAdapter, so later getAdapter calls
     * return this same instance. For a non-RTSC product the result is null and the product's
     * adapter is left unchanged.
     */
    static RTSCProduct adapt(IProduct product) {
        RTSCProduct adapter = null;
        if (isRTSCProduct(product)) {
            product.setAdapter(adapter = new RTSCProduct(product));
        }
        return adapter;
    }

    /**
     * Convenience getter when using {@code instanceof} operator is not desirable.
     * 
     * @param product
     * @return {@link RTSCProduct} adapter
     */
    public static RTSCProduct getAdapter(IProduct product) {
        if (product == null) return null;

        // An adapter of another type yields null rather than being replaced. Only a legacy
        // descriptor that has no adapter at all is adapted here.
        IProduct.Adapter adapter = product.getAdapter();
        if (adapter != null) {
            if (adapter instanceof RTSCProduct) {
                return (RTSCProduct) adapter;
            }
        }
        else if (product instanceof RTSCProductDescriptor) {
            return adapt(product);
        }
        return null;
    }

    /**
     * Built once on the first call and never rebuilt. If the JSON fails to parse, later calls keep
     * returning whatever entries were added before the failure.
     */
    private Set<IPath> repositories;
    /**
     * Stays null when no mapping file is declared or found, so each getTarget call probes the file
     * system again until one appears.
     */
    private TargetMapping targetMapping;
    /**
     * Cached the same way as targetMapping, but filled by getPlatforms.
     */
    private PlatformMapping platformMapping;
    private IProduct.IDetailsProvider detailsProvider;

    /**
     * Fixed in the constructor; it switches nearly every method to delegate forwarding or to
     * returning null.
     */
    private boolean isLegacyProduct;

    private RTSCProduct(IProduct delegate) {
        super(delegate);
        isLegacyProduct = delegate instanceof RTSCProductDescriptor;
    }

    /**
     * @param projectAttributes
     * @return the target string applicable to this package and build configuration
     *         or {@code null} if target not specified
     */
    public String getTarget(ProjectAttributes projectAttributes) {
        // Legacy descriptors are never asked for targets, so RTSCServer.getTarget moves on to the
        // next product reference.
        if (isLegacyProduct) return null;

        if (targetMapping == null) {
            String prop_targetMappingsFile = getProperties().get("rtsc.targetMappingsFile");
            if (prop_targetMappingsFile != null) {
                // The property value is resolved relative to the product location. The file's
                // existence is not checked here, unlike the auto-detected path.
                targetMapping = new TargetMapping(getLocation().append(prop_targetMappingsFile).toFile());
            }
            else {
                // auto-detect
                File undeclaredFile = findUndeclaredTargetMappingsFile();
                if (undeclaredFile != null) {
                    targetMapping = new TargetMapping(undeclaredFile);
                }
            }
        }
        if (targetMapping != null) {
            return targetMapping.getTarget(projectAttributes);
        }

        return null;
    }

    /**
     * @param target
     * @param projectAttributes
     * @return platform array applicable to the specified target; the list is not expected to be
     *         modified by the caller
     */
    public List<String> getPlatforms(String target, ProjectAttributes projectAttributes) {
        // Null tells RTSCServer.getPlatforms to leave this product's repositories in the list
        // handed to the backend delegate.
        if (isLegacyProduct) return null;

        if (platformMapping == null) {
            String prop_platformMappingsFile = getProperties().get("rtsc.platformMappingsFile");
            if (prop_platformMappingsFile != null) {
                // Resolved relative to the product location, as in getTarget.
                platformMapping = new PlatformMapping(getLocation().append(prop_platformMappingsFile).toFile());
            }
            else {
                // auto-detect
                File undeclaredFile = findUndeclaredPlatformMappingsFile();
                if (undeclaredFile != null) {
                    platformMapping = new PlatformMapping(undeclaredFile);
                }
            }
        }
        if (platformMapping != null) {
            return platformMapping.getPlatforms(target, projectAttributes);
        }
        return null;
    }

    /**
     * Specifies whether or not this product contains platforms.
     * 
     * @return {@code true} if this product contains platforms
     */
    public boolean containsPlatforms() {
        // The checks run in priority order: legacy delegate, explicit flag, declared mapping file,
        // then auto-detected file.
        if (isLegacyProduct) {
            return ((RTSCProductDescriptor) delegate).containsPlatforms();
        }

        String prop_containsPlatforms = getProperties().get("rtsc.containsPlatforms"); //$NON-NLS-1$
        if (prop_containsPlatforms != null) {
            // Boolean.parseBoolean accepts only "true", in any case, so a value such as "yes"
            // yields false and stops the later checks.
            return Boolean.parseBoolean(prop_containsPlatforms);
        }

        String prop_platformMappingsFile = getProperties().get("rtsc.platformMappingsFile");
        // A declared mapping file counts even if it is absent on disk.
        if (prop_platformMappingsFile != null) return true;

        // auto-detect
        File undeclaredFile = findUndeclaredPlatformMappingsFile();
        if (undeclaredFile != null) {
            return true;
        }

        return false;
    }

    /**
     * @return repoMacroName property if specified or {@code null} if undefined
     */
    public String getRepoMacroName() {
        if (isLegacyProduct) {
            return ((RTSCProductDescriptor) delegate).getType().getRepoMacroName();
        }

        return ProductPathVariableResolver.canonicalizeVariableName(getProperties().get("rtsc.repoMacroName"), //$NON-NLS-1$
                this);
    }

    /**
     * @return a set of repoMacroName values that are considered obsolete and must be
     *         fixed by substituting them with the {@link #getRepoMacroName current} value; may
     *         be empty but not {@code null}
     */
    public Set<String> getDeprecatedRepoMacroNames() {
        if (isLegacyProduct) {
            return ((RTSCProductDescriptor) delegate).getType().getDeprecatedRepoMacroNames();
        }

        // LinkedHashSet keeps the JSON order and drops names that become duplicates after
        // canonicalization.
        Set<String> macroNames = new LinkedHashSet<>();
        try {
            String propMacroNames = getProperties().get("rtsc.deprecatedRepoMacroNames"); //$NON-NLS-1$
            if (propMacroNames != null) {
                JSONArray jsMacroNames = new JSONArray(propMacroNames);
                for (int i = 0; i < jsMacroNames.length(); i++) {
                    macroNames.add(ProductPathVariableResolver.canonicalizeVariableName(jsMacroNames.getString(i),
                            this));
                }
            }
        }
        catch (JSONException x) {
            // On a parse error, names added before the failure are still returned. For example, a
            // non-string element at index 2 keeps the first two names.
            RTSCManagedBuildCorePlugin.log(x);
        }
        return Collections.unmodifiableSet(macroNames);
    }

    /**
     * @return set of location paths of repositories for this package
     */
    public Set<IPath> getPackageRepositoryLocations() {
        if (isLegacyProduct) {
            return ((RTSCProductDescriptor) delegate).getPackageRepositoryLocations();
        }

        if (repositories == null) {
            repositories = new LinkedHashSet<>();
            try {
                String propRepositories = getProperties().get("rtsc.repositories"); //$NON-NLS-1$
                if (propRepositories != null) {
                    JSONArray jsRepositories = new JSONArray(propRepositories);
                    for (int i = 0; i < jsRepositories.length(); i++) {
                        // Each entry is appended to the product location. For example, entry
                        // "packages" under location /opt/prod gives /opt/prod/packages.
                        repositories.add(getLocation().append(jsRepositories.getString(i)));
                    }
                }
            }
            catch (JSONException x) {
                RTSCManagedBuildCorePlugin.log(x);
            }
        }
        // Callers get a read-only view of the cached set, so the cache cannot be changed through
        // it.
        return Collections.unmodifiableSet(repositories);
    }

    /**
     * @return normalized package repositories suitable for persistent storage
     */
    public Set<String> getPortablePackageRepositoryLocations() {
        if (isLegacyProduct) {
            return ((RTSCProductDescriptor) delegate).getPortablePackageRepositoryLocations();
        }

        return getPortablePackageRepositoryLocations(false);
    }

    /**
     * @param expanded
     *            if {@code true} product location variable definition is always used instead of the
     *            repository Macro Name variable
     * @return normalized package repositories suitable for persistent storage
     */
    public Set<String> getPortablePackageRepositoryLocations(boolean expanded) {
        if (isLegacyProduct) {
            return ((RTSCProductDescriptor) delegate).getPortablePackageRepositoryLocations(expanded);
        }

        String repoMacroName = getRepoMacroName();
        // When a repo macro name exists and expanded is false, one macro reference stands in for
        // all repository paths.
        if (repoMacroName != null && !expanded) {
            return Collections.singleton(CTIProjectCoreUtils.createMacroRef(repoMacroName));
        }

        Set<String> portableRepositories = new LinkedHashSet<>();
        for (IPath repository : getPackageRepositoryLocations()) {
            // Each absolute repository path is converted to its portable form through
            // ProductDiscoveryManager.
            portableRepositories.add(ProductDiscoveryManager.toPortablePath(repository, this).toString());
        }
        return Collections.unmodifiableSet(portableRepositories);
    }

    @Override
    protected Set<String> doGetContributedMacroNames() {
        if (isLegacyProduct) {
            return ((RTSCProductDescriptor) delegate).getContributedMacroNames();
        }

        // HashSet merges names that several getters return twice, so the result has no defined
        // order.
        Set<String> macroNames = new HashSet<>();
        macroNames.add(getType().getRootMacroName());
        macroNames.add(getCompilerIncludePathMacroName());
        macroNames.add(getLinkerLibraryPathMacroName());
        macroNames.add(getLinkerLibrariesMacroName());
        macroNames.add(getCompilerSymbolsMacroName());
        macroNames.add(getSysConfigManifestMacroName());
        macroNames.addAll(getExportLocations().keySet());
        macroNames.addAll(getDeprecatedVariableMapping(true).keySet());
        macroNames.add(getRepoMacroName());
        return macroNames;
    }

    @Override
    protected IProduct.IDetailsProvider doGetDetailsProvider() {
        if (detailsProvider == null) {
            // The details provider is created once and then reused by every later call.
            detailsProvider = new IProduct.IDetailsProvider.Default(this) {
                @Override
                public Map<String, Object> getFileSystemLayout() {
                    Map<String, Object> map = new LinkedHashMap<>();
                    // The repositories entry is put first, and LinkedHashMap keeps it ahead of the
                    // default layout entries. If the default layout uses the same key, putAll
                    // replaces this entry.
                    map.put(RTSCProjectCoreMessages.rtscProductDetailsProvider_lbl_repositories,
                            RTSCProduct.this.getPackageRepositoryLocations());
                    map.putAll(super.getFileSystemLayout());
                    return map;
                }
            };
        }
        return detailsProvider;
    }

    private File findUndeclaredTargetMappingsFile() {
        // only TIRTOS deduction is supported
        File file = getLocation().append("kernel/tirtos/etc/targets.json").toFile();
        // isFile fails for a directory or a missing path, and both cases give null.
        if (file.isFile()) return file;

        return null;
    }

    private File findUndeclaredPlatformMappingsFile() {
        // only TIRTOS deduction is supported
        File file = getLocation().append("kernel/tirtos/etc/platforms.json").toFile();
        // The same check as the target file: only an existing regular file is returned.
        if (file.isFile()) return file;

        return null;
    }
}
