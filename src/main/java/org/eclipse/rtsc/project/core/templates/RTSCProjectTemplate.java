/*
 * A concrete, mutable RTSC project template. Each setter writes its value as a string into the
 * inherited property map under the interface's keys, and each getter reads back through an adapter
 * that wraps this same object. Because the adapter interprets what it reads, a value may not come
 * back as it was set. For example, setIsOpaque(true) still reads as false unless the output type
 * is an RTSC application and a platform and build profile are also set.
 */
package org.eclipse.rtsc.project.core.templates;

import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.templates.ProjectTemplate;

import java.util.List;

public class RTSCProjectTemplate
    extends ProjectTemplate
    implements IRTSCProjectTemplate
{
    /**
     * Built with this during field initialization. Its reads go through this template's own
     * getProperty, so a value written by any later setter is seen on the next getter call.
     */
    private final RTSCProjectTemplateAdapter getter = new RTSCProjectTemplateAdapter(this);

    public RTSCProjectTemplate(String id, String name, OutputType outputType) {
        super(id, name);
        // The output type decides whether isOpaque and isHybrid can return true at all.
        setOutputType(outputType);
    }

    public void setIsOpaque(boolean isOpaque) {
        setProperty(PROP__IS_OPAQUE, Boolean.toString(isOpaque));
    }

    @Override
    public boolean isOpaque() {
        return getter.isOpaque();
    }

    public void setIsHybrid(boolean isHybrid) {
        setProperty(PROP__IS_HYBRID, Boolean.toString(isHybrid));
    }

    @Override
    public boolean isHybrid() {
        return getter.isHybrid();
    }

    public void setXDCtoolsVersion(Version version) {
        // Stored as the version's string form; getXDCtoolsVersion turns it back into a Version
        // with Version.parse.
        setProperty(PROP__XDCTOOLS_VERSION, version.toString());
    }

    @Override
    public Version getXDCtoolsVersion() {
        return getter.getXDCtoolsVersion();
    }

    @Override
    public List<String> getXDCPath() {
        return getter.getXDCPath();
    }

    public void setTarget(String target) {
        setProperty(PROP__TARGET, target);
    }

    @Override
    public String getTarget() {
        return getter.getTarget();
    }

    public void setPlatform(String platform) {
        setProperty(PROP__PLATFORM, platform);
    }

    @Override
    public String getPlatform() {
        return getter.getPlatform();
    }

    @Override
    public String getRawPlatform() {
        return getter.getRawPlatform();
    }

    public void setBuildProfile(String profile) {
        setProperty(PROP__BUILD_PROFILE, profile);
    }

    @Override
    public String getBuildProfile() {
        return getter.getBuildProfile();
    }

    public void setConfiguroOptions(String options) {
        setProperty(PROP__CONFIGURO_OPTIONS, options);
    }

    @Override
    public String getConfiguroOptions() {
        return getter.getConfiguroOptions();
    }
}
