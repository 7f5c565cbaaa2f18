/*
 * Holds shared constants in an abstract class with only static fields. OutputType values for BIOS
 * 5 applications, RTSC applications and RTSC configuration packages are built from string ids via
 * OutputType.fromString when the class loads. Content-type ids and file extensions for the cfg and
 * tcf script files complete the set.
 */
package org.eclipse.rtsc.xdctools.managedbuild.core;

import com.ti.common.project.core.OutputType;

/**
 * RTSC managed build constants.
 */
public abstract class RTSCManagedBuildCoreConstants {

    /**
     * BIOS Application.
     */
    public static final OutputType OUTPUT_TYPE__BIOS5_APPLICATION = OutputType.fromString("bios5Application"); //$NON-NLS-1$

    /**
     * RTSC Application.
     */
    public static final OutputType OUTPUT_TYPE__RTSC_APPLICATION = OutputType.fromString("rtscApplication"); //$NON-NLS-1$

    /**
     * RTSC Configuration Package.
     */
    public static final OutputType OUTPUT_TYPE__RTSC_CONFIGURATION = OutputType.fromString("rtscConfiguration"); //$NON-NLS-1$

    // ============================================================


    public static final String CONTENT_TYPE__CFG = "org.eclipse.rtsc.xdctools.managedbuild.core.configuroScriptFile"; //$NON-NLS-1$
    
    /**
     * Content-type id for tcf scripts, alongside CONTENT_TYPE__CFG for cfg scripts.
     */
    public static final String CONTENT_TYPE__TCF = "org.eclipse.rtsc.xdctools.managedbuild.core.tconfScriptFile"; //$NON-NLS-1$

    /**
     * Extensions are written without a leading dot, so compare them against a bare extension, not
     * ".cfg".
     */
    public static final String FILE_EXTENSION_CFG = "cfg"; //$NON-NLS-1$

    public static final String FILE_EXTENSION_TCF = "tcf"; //$NON-NLS-1$
}
