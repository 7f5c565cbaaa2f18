/*
 * Describes one Eclipse extension directory on disk and decides whether it can be installed. The
 * constructor finds the product plugin through findProductPluginDirectory and takes the feature id
 * and version from the directory name after ".product_". It then asks the p2 profile whether that
 * exact feature is installed. A site without such a plugin is marked legacy. Product type, name
 * and version are resolved lazily by extractProductDetails, first from each registered RTSC
 * product type's tool properties and then by scanning plugin.xml, and the result is cached after
 * the first call. getError checks XDCtools availability against a minimum version that a system
 * property may override.
 */
package org.eclipse.rtsc.project.core.extdiscovery;

import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.products.IProductType;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.tools.AToolType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.osgi.util.NLS;
import org.eclipse.rtsc.project.core.RTSCProjectCoreMessages;
import org.eclipse.rtsc.project.core.RTSCProjectCorePreferences;
import org.eclipse.rtsc.xdctools.managedbuild.core.RTSCManagedBuildCorePlugin;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductType;

/**
 * Extension-site descriptor.
 */
public final class ExtensionSite implements Comparable<ExtensionSite> {
                
    //----------------------------------------------------------------------    
    /*
     * Constants.
     */
    private static final Version MIN_XDC_VERSION__DEFAULT = Version.parseVersion("3.25.1.65");
    /**
     * Subdirectory of the site root that must hold the marker file checked by
     * findEclipseExtensionRoot; the features and plugins directories also live under it.
     */
    private static final String ECLIPSE_DIR = "eclipse"; //$NON-NLS-1$
    private static final String ECLIPSE_EXTENSION_MARKER = ".eclipseextension"; //$NON-NLS-1$
    /**
     * Separator between a feature's base id and its version in directory names:
     * "a.b.product_1.2.3" yields version 1.2.3 and the shortened id "a.b".
     */
    private static final String PRODUCT_FEATURE_TAG = ".product_"; //$NON-NLS-1$
    
    //----------------------------------------------------------------------
    /*
     * Minimum accepted XDCTools version.
     */
    private static Version minXDCVersion;
    
    /*
     * (static)
     */
    public static Set<ExtensionSite> sort(Set<ExtensionSite> set) {
        // The elements are copied into a list and ordered by compareTo, that is by location path;
        // the LinkedHashSet keeps that order on iteration, and the input set is left unchanged.
        List<ExtensionSite> list = new LinkedList<ExtensionSite>(set);
        Collections.sort(list);
        return new LinkedHashSet<ExtensionSite>(list);
    }
    
    //----------------------------------------------------------------------
    /*
     * API.
     */
    /** extension-site location */
    public final File location;
    /**
     * Full name of the product plugin directory, ".product_<version>" included; it is set only by
     * the constructor, and only when the version part parses.
     */
    private String productFeatureId;
    private Version productFeatureVersion;
    private String productTypeId;
    private String productTypeName;
    /**
     * Also serves as the extraction flag: null means extractProductDetails has not run yet, and
     * the ZERO instance means it ran but found nothing.
     */
    private com.ti.common.project.core.Version productVersion;
    
    //----------------------------------------------------------------------
    /*
     * Internal state.
     */
    private boolean isInstalled;
    /**
     * Stays true unless the constructor found a product plugin whose name carries a parseable
     * version; getWarning and getError depend on it.
     */
    private boolean isLegacyFormat;
    
    //----------------------------------------------------------------------    
    /**
     * Construct extension-site descriptor.
     * 
     * @param location          the extension-site location - must be root of Eclipse extension
     * @param p2                the P2 context used to look up the installed product feature
     */
    public ExtensionSite(File location, CommonCorePlugin.P2Context p2) {
        this.location = location;

        /*
         * Extract the extension-site's internal features.
         */
        isLegacyFormat = true;
        // Passing false accepts only the product-feature layout, so a plugin that merely has a
        // plugin.xml leaves the site legacy, with null feature id and version.
        File productPlugin = findProductPluginDirectory(location, false);
        if (productPlugin != null) {
            String pluginFileName = productPlugin.getName();
            Version pluginVersion = extractProductVersion(pluginFileName);
            if (pluginVersion != null) {
                productFeatureVersion = pluginVersion;
                productFeatureId = pluginFileName;
                // Looks for an installable unit with exactly this id and version in the profile;
                // any match counts as installed. The plugin directory name doubles as the feature
                // id because findProductPluginDirectory only returns a plugin directory named
                // after the feature directory.
                Set<IInstallableUnit> installedIU =
                        p2.profile.available(QueryUtil.createIUQuery(productFeatureId, productFeatureVersion),
                                null).toUnmodifiableSet();
                isInstalled = !installedIU.isEmpty();
                isLegacyFormat = false;
            }
        }
    }
    
    /**
     * @return  true if the extension-site is seen for the first time, false if it has been
     *          previously discovered.
     */
    public boolean isNewlyDiscovered() {
        // Matched by File equality against the locations stored in preferences, so a differently
        // spelled path to the same directory counts as new.
        return !RTSCProjectCorePreferences.getPreviouslyDiscoveredSites().contains(location);
    }
    
    /**
     * @return true if the extension-site is a valid RTSC product; false otherwise
     */
    public boolean isValidProduct() {
        // Triggers the lazy extraction; later calls reuse the cached outcome.
        return extractProductDetails();
    }
    
    /**
     * @return  true if the extension-site product is installed
     */
    public boolean isInstalled() {
        return isInstalled;
    }
    
    /**
     * @return  true if the extension-site is of the legacy format
     */
    public boolean isLegacyFormat() {
        return isLegacyFormat;
    }
    
    /**
     * @return  product-feature ID, or null, if unknown
     */
    public String getProductFeatureId() {
        return productFeatureId;
    }

    /**
     * @return  the product-feature ID sans the ".product_<version>" part, or null, if unknown
     */
    public String getShortenedProductFeatureId() {
        // Without a product tag the full id is returned unchanged; for example,
        // "org.x.product_1.0.0" becomes "org.x".
        if (productFeatureId == null) {
            return null;
        }
        String shortenedId = productFeatureId;
        int i = productFeatureId.indexOf(PRODUCT_FEATURE_TAG);
        if (i!= -1) {
            shortenedId = productFeatureId.substring(0, i);
        }
        return shortenedId;
    }
    
    /**
     * @return  product-feature version, or null, if unknown
     */
    public Version getProductFeatureVersion() {
        return productFeatureVersion;
    }
    
    /**
     * @return  product-type ID, or null if not a valid product
     */
    public String getProductTypeId() {
        // Each product getter runs extractProductDetails first so the fields are filled on demand,
        // and it reports null whenever the details did not fully resolve.
        if (!extractProductDetails()) {
            return null;
        }
        
        return productTypeId;
    }
        
    /**
     * @return  product-type name, or null if not a valid product
     */
    public String getProductTypeName() {
        if (!extractProductDetails()) {
            return null;
        }
        
        return productTypeName;
    }
        
    /**
     * @return  product version, or null if not a valid product
     */
    public com.ti.common.project.core.Version getProductVersion() {
        if (!extractProductDetails()) {
            return null;
        }
        
        return productVersion;
    }
    
    /**
     * Extract product specifics.
     */
    private synchronized boolean extractProductDetails() {
        // The method is synchronized and guarded by this null check, so extraction runs at most
        // once. Assigning ZERO first marks it as done even when nothing is found, so later calls
        // go straight to the final test.
        if (productVersion == null) {
            productVersion = com.ti.common.project.core.Version.ZERO;
            
            /*
             * Read configuration files of all registered products.
             */
            for (RTSCProductType productType : RTSCManagedBuildCorePlugin.getDefault().getAllProductTypes()) {
                // Product types are tried in the order getAllProductTypes returns them; the first
                // one that can read tool properties at this location decides the type, and the
                // early return skips the plugin.xml fallback.
                AToolType.ToolProperties toolProperties = productType.readToolProperties(location);
                if (toolProperties != null) {
                    /*
                     * Success!
                     */
                    productTypeId = productType.getId();
                    productTypeName = productType.getName();
                    productVersion = com.ti.common.project.core.Version.parse(toolProperties.version);
                    return true;
                }
            }
            
            /*
             * As a last resort, extract product details from the plugin.xml file.
             * Pattern for matching:
             * <plugin>
             *     <extension point="org.eclipse.rtsc.xdctools.managedbuild.core.rtscProductTypes">     <---+ id
             *         <product_type id=... name=... version=... >                                          |
             *     <extension point="org.eclipse.rtsc.xdctools.managedbuild.core.rtscProductTypes">          |
             *     <extension point="org.eclipse.rtsc.xdctools.managedbuild.core.rtscProducts">          <---+ reference
             *         <product type_id=... version=... >                                                   |
             * </plugin>
             */
            File productPlugin = findProductPluginDirectory(location, true);
            // Here the legacy layout is accepted, so any plugin directory under eclipse/plugins
            // with a plugin.xml can supply the details.
            if (productPlugin != null) {
                File pluginXMLFile = new File(productPlugin, "plugin.xml"); //$NON-NLS-1$
                BufferedReader in = null;
                try {
                    in = new BufferedReader(new FileReader(pluginXMLFile));
                    // plugin.xml is scanned as plain text line by line, not parsed as XML. There
                    // are two independent trackers: one collects the declared id and name inside
                    // the rtscProductTypes extension, and the other collects the referenced
                    // productTypeId and version inside rtscProducts. In each, "begin" means
                    // collecting and "end" means done.
                    boolean productTypeDetailsExtraction_begin = false;
                    boolean productTypeDetailsExtraction_end = false;
                    boolean productDetailsExtraction_begin = false;
                    boolean productDetailsExtraction_end = false;
                    // These locals shadow the fields of the same names; the fields are assigned
                    // only at the end, through this, once the reference resolves.
                    String productTypeName = null;
                    String productTypeId_declaration = null;
                    String productTypeId_reference = null;
                    String productVersion = null;
                    for (String line = null; (line = in.readLine()) != null;) {
                        /*
                         * Detect product-type extension.
                         */
                        if (!productTypeDetailsExtraction_begin && !productTypeDetailsExtraction_end) {
                            // The closing quote in the search text keeps this line from also
                            // matching the rtscProducts search below, since "rtscProductTypes"
                            // continues past "rtscProducts".
                            int i_rtscProductTypesExtension =
                                    line.indexOf("\"org.eclipse.rtsc.xdctools.managedbuild.core.rtscProductTypes\""); //$NON-NLS-1$
                            if (i_rtscProductTypesExtension != -1) {
                                /*
                                 * Extension detected.
                                 */
                                productTypeDetailsExtraction_begin = true;
                            }
                        }
                        
                        /*
                         * Detect product extension.
                         */
                        if (!productDetailsExtraction_begin && !productDetailsExtraction_end) {
                            int i_rtscProductsExtension =
                                    line.indexOf("\"org.eclipse.rtsc.xdctools.managedbuild.core.rtscProducts\""); //$NON-NLS-1$
                            if (i_rtscProductsExtension != -1) {
                                /*
                                 * Extension detected.
                                 */
                                productDetailsExtraction_begin = true;
                            }
                        }
                        
                        /*
                         * Analyze current line within product-type extension.
                         */
                        if (productTypeDetailsExtraction_begin) {
                            // The line that triggered detection is scanned too. The value is the
                            // text between the first two double quotes after "id". For example,
                            // the line <product_type id="a.b" name="N"> gives "a.b" here and "N"
                            // for the name.
                            if (productTypeId_declaration == null) {
                                int i_productTypeId = line.indexOf("id"); //$NON-NLS-1$
                                if (i_productTypeId != -1) {
                                    int i_quote1 = line.indexOf('"', i_productTypeId);
                                    // When no quote follows, i_quote1 is -1, so this search starts
                                    // at 0; the check below rejects the pair either way.
                                    int i_quote2 = line.indexOf('"', i_quote1 + 1);
                                    if (i_quote1 != -1 && i_quote2 != -1) {
                                        productTypeId_declaration = line.substring(i_quote1 + 1, i_quote2);
                                    }
                                }
                            }
                            if (productTypeName == null) {
                                int i_productTypeName = line.indexOf("name"); //$NON-NLS-1$
                                if (i_productTypeName != -1) {
                                    int i_quote1 = line.indexOf('"', i_productTypeName);
                                    int i_quote2 = line.indexOf('"', i_quote1 + 1);
                                    if (i_quote1 != -1 && i_quote2 != -1) {
                                        productTypeName = line.substring(i_quote1 + 1, i_quote2);
                                    }
                                }
                            }
                            // Setting end stops both collection and re-detection, so only the
                            // first rtscProductTypes extension in the file is used.
                            if (productTypeId_declaration != null && productTypeName != null) {
                                /*
                                 * Both ID and name have been detected - no need to look further for the 
                                 * product-type extension declaration.
                                 */
                                productTypeDetailsExtraction_begin = false;
                                productTypeDetailsExtraction_end = true;
                            }
                        }
                        
                        /*
                         * Analyze current line within product extension.
                         */
                        if (productDetailsExtraction_begin) {
                            if (productTypeId_reference == null) {
                                // For example, the line <product productTypeId="a.b"
                                // version="1.2.3"> gives the reference "a.b" and, in the next
                                // block, the version "1.2.3".
                                int i_productTypeId = line.indexOf("productTypeId"); //$NON-NLS-1$
                                if (i_productTypeId != -1) {
                                    int i_quote1 = line.indexOf('"', i_productTypeId);
                                    int i_quote2 = line.indexOf('"', i_quote1 + 1);
                                    if (i_quote1 != -1 && i_quote2 != -1) {
                                        productTypeId_reference = line.substring(i_quote1 + 1, i_quote2);
                                    }
                                }
                            }
                            if (productVersion == null) {
                                int i_version = line.indexOf("version"); //$NON-NLS-1$
                                if (i_version != -1) {
                                    int i_quote1 = line.indexOf('"', i_version);
                                    int i_quote2 = line.indexOf('"', i_quote1 + 1);
                                    if (i_quote1 != -1 && i_quote2 != -1) {
                                        productVersion = line.substring(i_quote1 + 1, i_quote2);
                                    }
                                }
                            }
                            // As with the product type, only the first rtscProducts extension is
                            // used once both values are found.
                            if (productTypeId_reference != null && productVersion != null) {
                                /*
                                 * Both ID and version have been detected - no need to look further for the 
                                 * product extension declaration.
                                 */
                                productDetailsExtraction_begin = false;
                                productDetailsExtraction_end = true;
                            }
                        }
                        
                        /*
                         * Completion condition: product-type declaration and product declaration have been parsed.
                         */
                        if (productTypeDetailsExtraction_end && productDetailsExtraction_end) {
                            // Stops reading early once both trackers are done; reaching the end of
                            // the file leaves at least one incomplete, and nothing is assigned.
                            break;
                        }
                    }
                    
                    if (productTypeDetailsExtraction_end && productDetailsExtraction_end) {
                        /*
                         * Description complete. Verify resolvable type reference.
                         */
                        if (productTypeId_reference.equals(productTypeId_declaration)) {
                            /*
                             * Resolved!
                             */
                            this.productTypeId = productTypeId_declaration;
                            this.productTypeName = productTypeName;
                            this.productVersion = com.ti.common.project.core.Version.parse(productVersion);
                        }
                    }
                } catch (Exception x) {
                    /* Ignore */
                } finally {
                    // The reader is closed whether or not parsing succeeded; a failure on close is
                    // ignored.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException x) {
                            /* Ignore */
                        }
                    }
                }
            }
            
        }
        // Validity needs a type id and a version that is not the ZERO sentinel. This is a
        // reference comparison against the instance assigned at the start.
        return productTypeId != null && productVersion != com.ti.common.project.core.Version.ZERO;
    }
    
    /**
     * @return  warning associated with this extension-site, or null, if none
     */
    public String getWarning() {
        // Only legacy sites carry a warning; errors are reported separately by getError.
        if (isLegacyFormat()) {
            return RTSCProjectCoreMessages.extensionSite_warning_legacyProduct;
        }
        return null;
    }
    
    /**
     * @param allCandidateSites     all extension-sites that are to be installed as a group - this
     *                              extension-site must be part of the group
     *         
     * @return  error associated with this extension-site, or null, if none
     */
    public String getError(Collection<ExtensionSite> allCandidateSites) {
        /*
         * Check availability of a suitable version of XDCTools. 
         */
        IProductType xdcProductType = ProductDiscoveryManager.INSTANCE.getProductType("com.ti.rtsc.XDCtools"); //$NON-NLS-1$
        // XDCtools counts as available if discovery reports any product of that type or, failing
        // that, if the XDCtools product UI bundle is present.
        boolean isXDCProductAvailable = !ProductDiscoveryManager.INSTANCE.getProducts(xdcProductType).isEmpty();
        if (!isXDCProductAvailable) {
            isXDCProductAvailable = Platform.getBundle("org.eclipse.rtsc.xdctools.product.ui") != null; //$NON-NLS-1$
        }
        
        if (!isXDCProductAvailable) {
            /*
             * Look for a suitable XDC in the group.
             */
            for (ExtensionSite site : allCandidateSites) {
                if (!site.isLegacyFormat() 
                        && site.productFeatureId.startsWith("org.eclipse.rtsc.xdctools")  //$NON-NLS-1$
                        && site.productFeatureVersion.compareTo(getMinXDCVersion()) >= 0) {
                    isXDCProductAvailable = true;
                    break;
                }
            }
        }
        
        if (!isXDCProductAvailable) {    
            // With no XDCtools available, a legacy site always gets an error, and the message
            // names the required minimum version.
            if (isLegacyFormat()) { 
                return NLS.bind(
                        RTSCProjectCoreMessages.extensionSite_error_legacyProduct,
                        getMinXDCVersion());
            }
            
            // Non-XDCtools products need XDCtools unless their feature id starts with one of the
            // two MSP430 prefixes.
            if (!productFeatureId.startsWith("org.eclipse.rtsc.xdctools")) { //$NON-NLS-1$
                /*
                 * MSP430-specific products do not require XDCTools.
                 */
                if (productFeatureId.startsWith("com.ti.mcu.msp430ware") //$NON-NLS-1$
                        || productFeatureId.startsWith("com.ti.mcu.msp430.driverlib")) { //$NON-NLS-1$
                    return null;
                }
                return NLS.bind(
                        RTSCProjectCoreMessages.extensionSite_error_noXDCProduct,
                        getMinXDCVersion());
            }

            if (productFeatureVersion.compareTo(getMinXDCVersion()) < 0) {
                return NLS.bind(
                        RTSCProjectCoreMessages.extensionSite_error_legacyXDCProduct,
                        getMinXDCVersion());
            }
        }
        return null;
    }
    
    /**
     * @return  minimum required XDCTools version
     */
    private static Version getMinXDCVersion() {
        // The minimum is computed once and cached in a static field. The "ccs.minXDCVersion"
        // system property overrides the default, and a null or empty parse result falls back to
        // the default.
        if (minXDCVersion == null) {
            Version minXDCVersion_default = MIN_XDC_VERSION__DEFAULT;
            String minXDCVersion_override = System.getProperty("ccs.minXDCVersion"); //$NON-NLS-1$
            if (minXDCVersion_override != null) {
                minXDCVersion_default = Version.parseVersion(minXDCVersion_override);
                if (minXDCVersion_default == null || minXDCVersion_default == Version.emptyVersion) {
                    minXDCVersion_default = MIN_XDC_VERSION__DEFAULT;
                }
            }
            minXDCVersion = minXDCVersion_default;
        }
        return minXDCVersion;
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(ExtensionSite o) {
        // Ordering uses File.compareTo on the abstract path names, so it is lexicographic, and
        // case sensitivity depends on the platform; equals is not overridden.
        return location.compareTo(o.location);
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return location.getAbsolutePath();
    }
    
    //----------------------------------------------------------------------
    /*
     * Utility methods.
     */
    /**
     * Find extension-site root.
     * 
     * @param   dir starting directory
     * 
     * @return  the passed-in directory, if it is a valid extension root; null otherwise
     */
    public static File findEclipseExtensionRoot(File dir) {
        // A directory qualifies only when it holds eclipse/.eclipseextension as a regular file;
        // for example, /opt/foo qualifies if /opt/foo/eclipse/.eclipseextension is a file, and
        // otherwise null is returned.
        if (!dir.isDirectory()) {
            return null;
        }
        
        File eclipseDir = new File(dir, ECLIPSE_DIR);
        if (!eclipseDir.isDirectory()) {
            return null;
        }
        
        File markerFile = new File(eclipseDir, ECLIPSE_EXTENSION_MARKER);
        if (!markerFile.isFile()) {
            return null;
        }
        
        return dir;
    }
    
    /**
     * Locate product plugin.
     */
    public static File findProductPluginDirectory(File extensionSiteRoot, boolean acceptLegacyFormat) {
        // Records a layout problem that the finally block logs, even when a plugin directory is
        // still returned.
        boolean isBadFormat = false;
        try {
            /*
             * Look for the supporting product feature.
             */
            String productFeatureDirName = null;
            File featuresDir = new File(extensionSiteRoot, "eclipse/features"); //$NON-NLS-1$
            if (featuresDir.isDirectory()) {
                // The first entry whose name contains ".product_" is taken; File.list gives no
                // defined order, so when several match, which one wins is not fixed.
                for (String childDirName : featuresDir.list()) {
                    if (childDirName.contains(PRODUCT_FEATURE_TAG)) {
                        /*
                         * Found.
                         */
                        productFeatureDirName = childDirName;
                        break;
                    }
                }
            }
            else {
                isBadFormat = true;
            }
            
            if (productFeatureDirName != null) {
                // The product plugin must be a directory under eclipse/plugins with exactly the
                // same name as the feature directory.
                File productPluginDir = new File(extensionSiteRoot, 
                        "eclipse/plugins/" + productFeatureDirName); //$NON-NLS-1$
                if (productPluginDir.isDirectory()) {
                    return productPluginDir;
                }
            }
            
            // Legacy fallback: the first plugin directory that contains a plugin.xml is returned.
            if (acceptLegacyFormat) {
                /*
                 * Look for plug-in with a plugin.xml file.
                 */
                File pluginsDir = new File(extensionSiteRoot, "eclipse/plugins"); //$NON-NLS-1$
                if (pluginsDir.isDirectory()) {
                    for (String childName : pluginsDir.list()) {
                        File childDir = new File(pluginsDir, childName);
                        if (childDir.isDirectory()) {
                            File pluginXMLFile = new File(childDir, "plugin.xml"); //$NON-NLS-1$
                            if (pluginXMLFile.exists()) {
                                return childDir;
                            }
                        }
                    }
                }
                else if (!isBadFormat) {
                    isBadFormat = true;
                }
            }
            
            return null;
        } catch (Exception x) {
            // A runtime failure is logged and the method falls through to return null.
            RTSCManagedBuildCorePlugin.log(x);
        } finally {
            // Runs after every path, return included, so the format warning is logged even when a
            // plugin directory was found.
            if (isBadFormat) {
                RTSCManagedBuildCorePlugin.log(
                        MessageFormat.format(
                                "Extension-site ''{0}'' is of unexpected format!", //$NON-NLS-1$
                                extensionSiteRoot), null);
            }
        }
        return null;
    }
    
    /**
     * @return  product version or null, if not parseable
     */
    public static Version extractProductVersion(String productFeatureName) {
        // For "a.b.product_1.2.3", i moves past the tag and "1.2.3" is parsed. A name that ends
        // right at the tag, or whose version part fails to parse, gives null.
        int i = productFeatureName.indexOf(PRODUCT_FEATURE_TAG);
        if (i != -1) {
            i += PRODUCT_FEATURE_TAG.length();
            if (i < productFeatureName.length()) {
                try {
                    return Version.parseVersion(productFeatureName.substring(i));
                }
                catch (IllegalArgumentException x) {
                    //ignore
                }
            }
        }
        return null;
    }
}
