/*
 * Gives any IProjectTemplate the RTSC view. It reads RTSC-specific values out of the wrapped
 * template's properties and passes every other IProjectTemplate call straight through to it. The
 * RTSC getters interpret the stored strings: they turn flags into booleans gated by output type,
 * the XDCtools version into a Version, and the template's product references into an XDC path
 * list. Apart from the wrapped template it holds no state, so each call reflects the template's
 * current properties and products.
 */
package org.eclipse.rtsc.project.core.templates;

import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.templates.IProjectInitializer;
import com.ti.common.project.core.templates.IProjectTemplate;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rtsc.xdctools.managedbuild.core.RTSCManagedBuildCoreConstants;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProduct;
import org.osgi.framework.Bundle;

public class RTSCProjectTemplateAdapter
    implements IRTSCProjectTemplate
{
    /**
     * Target of every delegating method below; set once in the constructor and never replaced.
     */
    private final IProjectTemplate template;

    public RTSCProjectTemplateAdapter(IProjectTemplate template) {
        this.template = template;
    }

    @Override
    public boolean isOpaque() {
        // Only RTSC application templates can be opaque; any other output type yields false
        // whatever the property holds.
        if (getOutputType() != RTSCManagedBuildCoreConstants.OUTPUT_TYPE__RTSC_APPLICATION) {
            return false;
        }
        // parseBoolean gives true only for "true" in any letter case, so a missing or malformed
        // value counts as false here.
        boolean isOpaque = Boolean.parseBoolean(getProperty(PROP__IS_OPAQUE));
        // Opaque also requires both a platform and a build profile. For example, isOpaque=true
        // with platform set but no buildProfile property still returns false.
        return isOpaque && getPlatform() != null && getBuildProfile() != null;
    }

    @Override
    public boolean isHybrid() {
        // Same gate as isOpaque: any other output type is never hybrid.
        if (getOutputType() != RTSCManagedBuildCoreConstants.OUTPUT_TYPE__RTSC_APPLICATION) {
            return false;
        }
        String isHybrid = getProperty(PROP__IS_HYBRID);
        // Unlike the opaque flag, an absent isHybrid property defaults to true. An RTSC
        // application is therefore hybrid unless the template sets the flag to something other
        // than "true".
        if (isHybrid == null) {
            return true;
        }
        return Boolean.parseBoolean(isHybrid);
    }

    @Override
    public Version getXDCtoolsVersion() {
        // What Version.parse returns for a missing property decides the result;
        // RTSCProjectTemplateReference treats a null result as unspecified and falls back to a
        // preferred version.
        return Version.parse(getProperty(PROP__XDCTOOLS_VERSION));
    }

    @Override
    public List<String> getXDCPath() {
        // A new list is built on each call, so a caller can change it without touching the
        // template.
        List<String> xdcPath = new LinkedList<String>();
        // Products are visited in the set's iteration order, and their repository locations are
        // appended in that order. Duplicate locations from different products are kept.
        for (ProductReference productRef : getProducts()) {
            IProduct product = productRef.getProduct();
            RTSCProduct rtscProduct = RTSCProduct.getAdapter(product);
            // A product with no RTSC adapter contributes nothing; with no RTSC products the list
            // stays empty.
            if (rtscProduct != null) {
                xdcPath.addAll(rtscProduct.getPortablePackageRepositoryLocations());
            }
        }
        return xdcPath;
    }

    @Override
    public String getTarget() {
        return getProperty(PROP__TARGET);
    }

    @Override
    public String getPlatform() {
        return getProperty(PROP__PLATFORM);
    }

    @Override
    public String getRawPlatform() {
        // Reads through getRawProperty instead of getProperty, so this returns what the wrapped
        // template's raw lookup gives for the platform key.
        return getRawProperty(PROP__PLATFORM);
    }

    @Override
    public String getBuildProfile() {
        return getProperty(PROP__BUILD_PROFILE);
    }

    @Override
    public String getConfiguroOptions() {
        return getProperty(PROP__CONFIGURO_OPTIONS);
    }

    /**
     * From here to the end, each method forwards unchanged to the wrapped template, so the adapter
     * can stand in wherever an IProjectTemplate is expected.
     */
    @Override
    public String getId() {
        return template.getId();
    }

    @Override
    public String getName() {
        return template.getName();
    }

    @Override
    public String getDescription() {
        return template.getDescription();
    }

    @Override
    public Bundle getContributingBundle() {
        return template.getContributingBundle();
    }

    @Override
    public boolean isFragment() {
        return template.isFragment();
    }

    /**
     * isOpaque and isHybrid both gate on this value.
     */
    @Override
    public OutputType getOutputType() {
        return template.getOutputType();
    }

    @Override
    public Set<String> getConfigurationNames() {
        return template.getConfigurationNames();
    }

    @Override
    public Set<ConfigurationData> getConfigurations() {
        return template.getConfigurations();
    }

    @Override
    public Set<String> getRequiredVariables() {
        return template.getRequiredVariables();
    }

    /**
     * getXDCPath builds its list from these product references.
     */
    @Override
    public Set<ProductReference> getProducts() {
        return template.getProducts();
    }

    @Override
    public FileData getLinkerCommandFile() {
        return template.getLinkerCommandFile();
    }

    @Override
    public FileData getRuntimeSupportLibrary() {
        return template.getRuntimeSupportLibrary();
    }

    @Override
    public String getCompilerBuildOptions() {
        return template.getCompilerBuildOptions();
    }

    @Override
    public String getCompilerBuildOptions_c() {
        return template.getCompilerBuildOptions_c();
    }

    @Override
    public String getCompilerBuildOptions_cpp() {
        return template.getCompilerBuildOptions_cpp();
    }

    @Override
    public String getCompilerBuildOptions_asm() {
        return template.getCompilerBuildOptions_asm();
    }

    @Override
    public String getLinkerBuildOptions() {
        return template.getLinkerBuildOptions();
    }

    @Override
    public String getArchiverBuildOptions() {
        return template.getArchiverBuildOptions();
    }

    @Override
    public String getSysConfigBuildOptions() {
        return template.getSysConfigBuildOptions();
    }

    @Override
    public String getOptiShareBuildOptions() {
        return template.getOptiShareBuildOptions();
    }

    @Override
    public String getOptiShareLinkerBuildOptions() {
        return template.getOptiShareLinkerBuildOptions();
    }

    @Override
    public String getOptiShareOptimizedOutputPattern() {
        return template.getOptiShareOptimizedOutputPattern();
    }

    @Override
    public String getOptiShareOptimizedLinkInfoPattern() {
        return template.getOptiShareOptimizedLinkInfoPattern();
    }

    @Override
    public String getHexBuildOptions() {
        return template.getHexBuildOptions();
    }

    @Override
    public String getObjcopyBuildOptions() {
        return template.getObjcopyBuildOptions();
    }

    @Override
    public boolean getEnableSysConfigTool() {
        return template.getEnableSysConfigTool();
    }

    @Override
    public boolean getEnableOptiShareTool() {
        return template.getEnableOptiShareTool();
    }

    @Override
    public boolean getEnableHexTool() {
        return template.getEnableHexTool();
    }

    @Override
    public boolean getEnableObjcopyTool() {
        return template.getEnableObjcopyTool();
    }

    @Override
    public String getPreBuildStep() {
        return template.getPreBuildStep();
    }

    @Override
    public String getPostBuildStep() {
        return template.getPostBuildStep();
    }

    @Override
    public Set<String> getDeclaredImports() {
        return template.getDeclaredImports();
    }

    @Override
    public Map<String, String> getDefinedExports() {
        return template.getDefinedExports();
    }

    @Override
    public Set<FileData> getFiles() {
        return template.getFiles();
    }

    @Override
    public Set<PathVariableData> getPathVariables() {
        return template.getPathVariables();
    }

    @Override
    public Set<BuildVariableData> getBuildVariables() {
        return template.getBuildVariables();
    }

    @Override
    public Set<EnvVariableData> getEnvVariables() {
        return template.getEnvVariables();
    }

    @Override
    public Set<CustomToolData> getCustomPostBuildTools() {
        return template.getCustomPostBuildTools();
    }

    /**
     * The RTSC getters above read through this method or getRawProperty, so they see exactly what
     * the wrapped template reports.
     */
    @Override
    public String getProperty(String name) {
        return template.getProperty(name);
    }

    @Override
    public String getRawProperty(String name) {
        return template.getRawProperty(name);
    }

    @Override
    public Map<String, String> getRawProperties() {
        return template.getRawProperties();
    }

    @Override
    public Set<String> getParentGroups() {
        return template.getParentGroups();
    }

    @Override
    public IProjectInitializer getInitializer() {
        return template.getInitializer();
    }
}
