/*
 * Declares the property keys and typed read accessors that RTSC project templates add on top of
 * the generic project template. The key constants name entries in the template's string property
 * map. Implementations store values under these keys and read them back through the getters, which
 * turn the stored strings into booleans, versions and lists.
 */
package org.eclipse.rtsc.project.core.templates;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.templates.IProjectTemplate;

import java.util.List;

public interface IRTSCProjectTemplate
    extends IProjectTemplate
{
    String PROP__XDCTOOLS_VERSION = "xdcToolsVersion"; //$NON-NLS-1$
    @Deprecated
    String PROP__PRODUCTS = "products"; //$NON-NLS-1$
    String PROP__TARGET = "target"; //$NON-NLS-1$
    String PROP__PLATFORM = "platform"; //$NON-NLS-1$
    String PROP__BUILD_PROFILE = "buildProfile"; //$NON-NLS-1$
    String PROP__IS_OPAQUE = "isOpaque"; //$NON-NLS-1$
    String PROP__IS_HYBRID = "isHybrid"; //$NON-NLS-1$

    String PROP__CONFIGURO_OPTIONS = "configuroOptions"; //$NON-NLS-1$
    String PROP__USE_XGCONF_EDITOR = "rtsc.useXGCONFEditor"; //$NON-NLS-1$

    String FILEPROP__COPY_INTO_CONFIGURATION = "copyIntoConfiguration"; //$NON-NLS-1$

    String GROUPPROP__PRODUCT_TYPE = "productType"; //$NON-NLS-1$

    // convenience

    boolean isOpaque();

    boolean isHybrid();

    Version getXDCtoolsVersion();

    List<String> getXDCPath();

    String getTarget();

    String getPlatform();

    /**
     * Same platform key as getPlatform, but read through the template's raw property lookup rather
     * than its ordinary one.
     */
    String getRawPlatform();

    String getBuildProfile();

    String getConfiguroOptions();
}
