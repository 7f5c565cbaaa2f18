/*
 * Adds three methods, each taking a CDT managed-build IConfiguration and returning a String for
 * makefile initialization, definitions and targets respectively.
 */
package org.eclipse.rtsc.xdctools.managedbuild.core;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;

public interface IRTSCUtilsServer4 extends IRTSCUtilsServer3 {


    @SuppressWarnings("restriction")
    String generateMakefileInit(IConfiguration configuration);

    @SuppressWarnings("restriction")
    String generateMakefileDefs(IConfiguration configuration);

    @SuppressWarnings("restriction")
    String generateMakefileTargets(IConfiguration configuration);
}
