/*
 * Extends IRTSCUtilsServer with a reset call and a check of whether a named package can be found
 * under an XDC path and extra repositories.
 */
package org.eclipse.rtsc.xdctools.managedbuild.core;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IPath;

public interface IRTSCUtilsServer2 extends IRTSCUtilsServer {

    public void reset();

    public boolean isPackageAvailable(String packageName, IPath xdcPath,
            List<IPath> additionalRepositoryPaths) throws IOException;
}
