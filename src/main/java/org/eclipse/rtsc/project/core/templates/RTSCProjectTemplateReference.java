/*
 * Wraps a ProjectTemplateReference as an RTSC template and layers fallbacks over the referenced
 * template's values. Most getters delegate to an adapter built on the reference passed to the
 * constructor. The XDCtools version falls back to a preferred supported version. Target and
 * platform look first at the inherited context's device properties and then at the template, and
 * as a last step the target is requested from the RTSC server. Target and both platform forms are
 * cached in fields once a lookup yields a non-null value.
 */
package org.eclipse.rtsc.project.core.templates;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.templates.ProjectTemplateReference;

import java.util.List;
import java.util.Set;

import org.eclipse.rtsc.project.core.RTSCProjectCorePreferences;
import org.eclipse.rtsc.xdctools.managedbuild.core.RTSCManagedBuildCorePlugin;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDiscoveryManager;

public class RTSCProjectTemplateReference
    extends ProjectTemplateReference
    implements IRTSCProjectTemplate
{
    private final RTSCProjectTemplateAdapter adapter;

    /**
     * Cached target. It stays null, and every source is queried again on the next call, until one
     * of them yields a value.
     */
    private String target;

    private String platform;
    /**
     * Cached apart from platform because, when no device property is set, it comes from the raw
     * property lookup.
     */
    private String platform_raw;

    public RTSCProjectTemplateReference(ProjectTemplateReference template) {
        super(template);
        // The adapter wraps the reference passed in, not this object, so the delegated getters
        // read that reference's properties and products.
        this.adapter = new RTSCProjectTemplateAdapter(template);
    }

    @Override
    public boolean isOpaque() {
        return adapter.isOpaque();
    }

    @Override
    public boolean isHybrid() {
        return adapter.isHybrid();
    }

    @Override
    public Version getXDCtoolsVersion() {
        Version xdcVersion = adapter.getXDCtoolsVersion();
        if (xdcVersion == null) {
            // Reached only when the template names no version. It asks the discovery manager for a
            // supported XDC tool version based on the preferred version setting, and if none is
            // found the result stays null.
            Version preferredXDCVersion = RTSCProductDiscoveryManager.INSTANCE.findSupportedToolVersion(
                RTSCProductDiscoveryManager.XDC_PRODUCT_TYPE,
                RTSCProjectCorePreferences.getXDCVersion());
            if (preferredXDCVersion != null) {
                xdcVersion = preferredXDCVersion;
            }
        }
        return xdcVersion;
    }

    @Override
    public Set<ProductReference> getProducts() {
        return adapter.getProducts();
    }

    @Override
    public List<String> getXDCPath() {
        return adapter.getXDCPath();
    }

    @Override
    public String getTarget() {
        if (target == null) {
            // A device's rtscTarget property overrides the template's target property.
            target = context.deviceProperties.get("rtscTarget"); //$NON-NLS-1$
            if (target == null) {
                target = adapter.getTarget();
            }
            if (target == null) {
                // Last resort: the RTSC server derives a target from the XDCtools version, the
                // products and the context; getXDCtoolsVersion may itself fall back to the
                // preferred version here.
                target = RTSCManagedBuildCorePlugin
                    .getDefault()
                    .getRTSCServer()
                    .getTarget(getXDCtoolsVersion(), getProducts(), context);
            }
        }
        return target;
    }

    @Override
    public String getPlatform() {
        if (platform == null) {
            // The same rtscPlatform device property feeds getRawPlatform too, so the two platform
            // getters can differ only when the value comes from the template.
            platform = context.deviceProperties.get("rtscPlatform"); //$NON-NLS-1$
            if (platform == null) {
                platform = adapter.getPlatform();
            }
        }
        return platform;
    }

    @Override
    public String getRawPlatform() {
        if (platform_raw == null) {
            platform_raw = context.deviceProperties.get("rtscPlatform"); //$NON-NLS-1$
            if (platform_raw == null) {
                platform_raw = adapter.getRawPlatform();
            }
        }
        return platform_raw;
    }

    /**
     * Build profile and configuro options have no device-property override; they come from the
     * template as is.
     */
    @Override
    public String getBuildProfile() {
        return adapter.getBuildProfile();
    }

    @Override
    public String getConfiguroOptions() {
        return adapter.getConfiguroOptions();
    }
}
