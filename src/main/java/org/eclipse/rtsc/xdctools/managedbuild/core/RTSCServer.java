package org.eclipse.rtsc.xdctools.managedbuild.core;

import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.products.ProductReference;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.rtsc.project.core.RTSCProjectCorePreferences;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProduct;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDiscoveryManager;

/**
 * Wraps an IRTSCUtilsServer delegate and calls its extended interfaces (IRTSCUtilsServer2, 3 and
 * 4) only when the delegate implements them. Every delegate failure is logged and turned into a
 * null, empty or false result instead of being thrown.
 */
@SuppressWarnings("deprecation")
public class RTSCServer {
    private final IRTSCUtilsServer delegate;

    protected RTSCServer(IRTSCUtilsServer delegate) {
        this.delegate = delegate;

        // A null delegate fails instanceof, so it is accepted here. Every method below then
        // returns its default result.
        if (this.delegate instanceof IRTSCUtilsServer2) {
            this.delegate.init();
        }
    }

    /**
     * IRTSCUtilsServer2 delegates have their own reset. Older delegates are reinitialised through
     * init instead.
     */
    public void reset() {
        if (delegate != null) {
            if (delegate instanceof IRTSCUtilsServer2) {
                ((IRTSCUtilsServer2) delegate).reset();
            }
            else {
                delegate.init();
            }
        }
    }

    /**
     * Returns RTSC target that this project should be configured with.
     * 
     * @param xdcVersion
     *            if not {@code null}, this version should be preferred whenever possible
     * @param productReferences
     *            package references
     * @param projectAttributes
     *            reference project attributes
     * @return the RTSC target string or {@code null} if none could be determined
     */
    public String getTarget(Version xdcVersion, Collection<ProductReference> productReferences,
            ProjectAttributes projectAttributes) {
        // Precedence is: the device's rtscTarget property, then the first product mapping that
        // yields a target, then the delegate.
        if (projectAttributes == null) return null;

        // 1. overridden by device type's rtscTarget?
        String target = null;
        Map<String, String> deviceProperties = projectAttributes.deviceProperties;
        if (deviceProperties != null) {
            target = deviceProperties.get("rtscTarget"); //$NON-NLS-1$
            if (target != null) {
                return projectAttributes.resolveMacros(target);
            }
        }

        // 2. supplied by one of the packages?
        if (productReferences != null) {
            // The first product that yields a target wins, so the iteration order of
            // productReferences decides between competing products.
            for (ProductReference productRef : productReferences) {
                RTSCProduct product = RTSCProduct.getAdapter(productRef.getProduct());
                if (product != null) {
                    target = product.getTarget(projectAttributes);
                    if (target != null) {
                        return projectAttributes.resolveMacros(target);
                    }
                }
            }
        }

        // 3. supplied by the backend delegate?
        return getTarget_fromDelegate(xdcVersion, projectAttributes);
    }

    /**
     * Asks the delegate for the target using the XDC version given, or the highest discovered one.
     * Returns null when there is no delegate or the delegate throws.
     */
    public String getTarget_fromDelegate(Version xdcVersion, ProjectAttributes projectAttributes) {
        if (projectAttributes == null) return null;

        String target = null;
        if (delegate != null) {
            Version highestXDCVersion = RTSCProductDiscoveryManager.INSTANCE
                    .getHighestAvailableVersion(RTSCProductDiscoveryManager.XDC_PRODUCT_TYPE);
            // A null xdcVersion defaults to the highest available XDCtools version.
            if (xdcVersion == null) {
                xdcVersion = highestXDCVersion;
            }
            Version preferredXDCVersion = RTSCProjectCorePreferences.getXDCVersion();
            boolean resetPreferredVersion = false;

            // for XDCtools 3.30 or newer, the preferred version is altered
            // (restored in finally block below)
            if (!highestXDCVersion.isOlderThan(Version.parse("3.30"))) { //$NON-NLS-1$
                // The preference is static, so anything reading it meanwhile sees xdcVersion. The
                // finally block puts the saved value back even when the delegate throws.
                RTSCProjectCorePreferences.setXDCVersion(xdcVersion);
                resetPreferredVersion = true;
            }

            try {
                ICommonTypes.DeviceFamily deviceFamily = projectAttributes.deviceFamily;
                ICommonTypes.DeviceVariant deviceVariant = projectAttributes.deviceVariant;
                String devicePartNumber = projectAttributes.devicePartNumber;
                ICommonTypes.Endianness endianness = projectAttributes.endianness;
                ICommonTypes.ToolChain toolChain = projectAttributes.toolChain;
                ICommonTypes.OutputFormat outputFormat = projectAttributes.outputFormat;

                boolean isElf = outputFormat == ICommonTypes.OutputFormat.ELF;

                // Use device Part Number to get the RTSC target unless the device is
                // a Custom device (as the Part Number is not valid for a custom device).
                // In that case use the Variant.
                if (projectAttributes.isDeviceReal) {

                    // Only IRTSCUtilsServer3 delegates receive both the variant and the device
                    // properties alongside the part number.
                    if (delegate instanceof IRTSCUtilsServer3) {
                        target = ((IRTSCUtilsServer3) delegate).getRtscTarget(deviceFamily, deviceVariant,
                                devicePartNumber, projectAttributes.deviceProperties, toolChain, endianness, isElf);
                    }
                    else {
                        target = delegate.getRtscTarget(deviceFamily, devicePartNumber, toolChain, endianness, isElf);
                    }
                }
                else {
                    target = delegate.getRtscTarget(deviceFamily, deviceVariant, toolChain, endianness, isElf);
                }

                return projectAttributes.resolveMacros(target);
            }
            catch (Exception x) {
                // Any delegate failure is logged and falls through to the null result, after the
                // preference has been restored.
                RTSCManagedBuildCorePlugin.log(x);
            }
            finally {
                if (resetPreferredVersion) {
                    RTSCProjectCorePreferences.setXDCVersion(preferredXDCVersion);
                }
            }
        }
        return null;
    }

    public String getPlatform(ProjectAttributes projectAttributes) {
        if (projectAttributes == null) return null;

        // overridden by device type's rtscPlatform?
        Map<String, String> deviceProperties = projectAttributes.deviceProperties;
        // Whatever the map holds is returned, including null. There is no delegate fallback for
        // platforms here.
        if (deviceProperties != null) return deviceProperties.get("rtscPlatform"); //$NON-NLS-1$

        // default undefined
        return null;
    }

    /**
     * Returns list of platforms for the specified RTSC target.
     * 
     * @param xdcToolsLoc
     *            location of the XDCtools not {@code null}
     * @param target
     *            RTSC target not {@code null}
     * @param xdcPath
     *            list of XDCtools package repositories not {@code null}
     * @param projectAttributes
     *            reference project attributes
     * @return map of raw platform strings to their macro-resolved form, sorted by raw string
     */
    public Map<String, String> getPlatforms(IPath xdcToolsLoc, String target, List<IPath> xdcPath,
            ProjectAttributes projectAttributes, IProgressMonitor monitor) {
        // A set merges duplicates reported by several products and the delegate. Order is imposed
        // later by sorting.
        Set<String> rawPlatforms = new HashSet<>();

        // The copy keeps the caller's list unchanged. A null xdcPath throws NullPointerException
        // from the LinkedList constructor.
        List<IPath> xdcPathList_remaining = new LinkedList<>(xdcPath);
        // mappings suppled by any package?
        for (Map.Entry<RTSCProduct, Set<IPath>> e : RTSCProductDiscoveryManager.INSTANCE.resolvePackagePath(xdcPath)
                .entrySet()) {
            List<String> productPlatforms = e.getKey().getPlatforms(target, projectAttributes);
            if (productPlatforms != null) {
                // remove resolved repositories from the path list
                rawPlatforms.addAll(productPlatforms);
                // Repositories of a product that supplied mappings are removed, so the delegate is
                // only queried for the rest. If every repository is covered, the delegate is
                // skipped entirely.
                xdcPathList_remaining.removeAll(e.getValue());
            }
        }

        // mappings supplied by the fallback delegate?
        if (delegate != null && !xdcPathList_remaining.isEmpty()) {
            try {
                getTarget_fromDelegate(null, projectAttributes);

                List<String> delegatePlatforms = delegate.getRTSCPlatforms(xdcToolsLoc, target, xdcPathList_remaining,
                        monitor);
                if (delegatePlatforms != null) {
                    rawPlatforms.addAll(delegatePlatforms);
                }
            }
            catch (Exception x) {
                RTSCManagedBuildCorePlugin.log(x);
            }
        }

        List<String> rawPlatforms_sorted = new LinkedList<>(rawPlatforms);
        // Sorting the raw strings makes the result order deterministic. The LinkedHashMap below
        // preserves that order.
        Collections.sort(rawPlatforms_sorted);

        Map<String, String> platforms = new LinkedHashMap<>();
        for (String rawPlatform : rawPlatforms_sorted) {
            String platform = rawPlatform;
            // Unlike getTarget, null attributes are tolerated here, and each raw platform then
            // maps to itself.
            if (projectAttributes != null) {
                platform = projectAttributes.resolveMacros(rawPlatform);
            }
            platforms.put(rawPlatform, platform);
        }
        return platforms;
    }

    /**
     * Returns list of build profiles for the specified RTSC target.
     * 
     * @param xdcToolsLoc
     *            location of the XDCtools
     * @param target
     *            RTSC target
     * @param projectAttributes
     *            reference project attributes
     * @return the list of build profile strings; empty if any argument is {@code null}
     */
    public List<String> getBuildProfiles(IPath xdcToolsLoc, String target, ProjectAttributes projectAttributes) {
        // Any null argument yields an immutable empty list.
        if (xdcToolsLoc != null && target != null && projectAttributes != null) {
            // The LinkedHashSet drops duplicate raw profiles while keeping the delegate's order.
            // Profiles that resolve to the same string are still kept twice.
            Set<String> rawBuildProfiles = new LinkedHashSet<>();

            // fallback to backend delegate
            if (delegate != null) {
                try {
                    List<String> delegateBuildProfiles = delegate.getRTSCBuildProfiles(xdcToolsLoc, null, target);
                    if (delegateBuildProfiles != null) {
                        rawBuildProfiles.addAll(delegateBuildProfiles);
                    }
                }
                catch (Exception x) {
                    RTSCManagedBuildCorePlugin.log(x);
                }
            }

            List<String> buildProfiles = new LinkedList<>();
            for (String rawBuildProfile : rawBuildProfiles) {
                buildProfiles.add(projectAttributes.resolveMacros(rawBuildProfile));
            }
            return buildProfiles;
        }
        return Collections.emptyList();
    }

    /**
     * Returns list of package paths corresponding to the place where XDCtools looks for packages.
     * 
     * @param productLoc
     *            location of the product
     * @return the list of package path entries
     */
    public List<IPath> getPackageRepositories(IPath productLoc) {
        if (delegate != null) {
            try {
                // The delegate's list is returned as is. Without a delegate, or on failure, the
                // caller gets an immutable empty list.
                return delegate.getRTSCPackageRepositories(productLoc);
            }
            catch (Exception x) {
                RTSCManagedBuildCorePlugin.log(x);
            }
        }
        return Collections.emptyList();
    }

    public boolean isPackageAvailable(String packageName, IPath xdcToolsLoc, List<IPath> xdcPathList) {
        // The result is false both when the delegate lacks IRTSCUtilsServer2 and when the query
        // fails, so callers cannot tell these apart.
        if (delegate != null && delegate instanceof IRTSCUtilsServer2) {
            try {
                return ((IRTSCUtilsServer2) delegate).isPackageAvailable(packageName, xdcToolsLoc, xdcPathList);
            }
            catch (Exception x) {
                RTSCManagedBuildCorePlugin.log(x);
            }
        }
        return false;
    }

    /**
     * Null means either no IRTSCUtilsServer4 delegate or a logged failure. The same holds for the
     * two generators below.
     */
    public String generateMakefileInit(IConfiguration configuration) {
        if (delegate != null && delegate instanceof IRTSCUtilsServer4) {
            try {
                return ((IRTSCUtilsServer4) delegate).generateMakefileInit(configuration);
            }
            catch (Exception x) {
                RTSCManagedBuildCorePlugin.log(x);
            }
        }
        return null;
    }

    public String generateMakefileDefs(IConfiguration configuration) {
        if (delegate != null && delegate instanceof IRTSCUtilsServer4) {
            try {
                return ((IRTSCUtilsServer4) delegate).generateMakefileDefs(configuration);
            }
            catch (Exception x) {
                RTSCManagedBuildCorePlugin.log(x);
            }
        }
        return null;
    }

    public String generateMakefileTargets(IConfiguration configuration) {
        if (delegate != null && delegate instanceof IRTSCUtilsServer4) {
            try {
                return ((IRTSCUtilsServer4) delegate).generateMakefileTargets(configuration);
            }
            catch (Exception x) {
                RTSCManagedBuildCorePlugin.log(x);
            }
        }
        return null;
    }
}
