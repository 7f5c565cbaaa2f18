/*
 * Runs headless extension-site maintenance: it initializes product discovery, reads its own
 * command-line flags, then has the shared ExtensionSiteDiscoveryManager singleton first uninstall
 * deleted extension sites and then discover and install new ones. Arguments are parsed once per
 * instance and cached, so run and getLegacyProductDiscoveryPathArgument both see whatever the
 * first call's args produced. run sets two fields on the singleton only for the duration of the
 * work and resets both in a finally block. Each phase catches its own failure, records EXIT_ERROR
 * and lets the next phase still run.
 */
package org.eclipse.rtsc.project.core.extdiscovery;

import com.ti.common.core.internal.headless.IHeadlessInitializationParticipant;

import java.io.FileFilter;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.rtsc.xdctools.managedbuild.core.RTSCManagedBuildCorePlugin;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDiscoveryManager;

public class RTSCHeadlessInitializationParticipant extends IHeadlessInitializationParticipant.Impl {
	public static final String ARG__ALLOW_LEGACY_PRODUCTS = "-rtsc.allowLegacyProducts"; //$NON-NLS-1$
	public static final String LEGACY_ARG__PRODUCT_DISCOVERY_PATH = "-rtsc.productDiscoveryPath"; //$NON-NLS-1$


	/**
	 * True only when -rtsc.allowLegacyProducts appears anywhere in the args; otherwise legacy
	 * products are ignored during discovery.
	 */
	private boolean arg_allowLegacyProducts;
	/**
	 * Stays null unless the legacy path option is followed by a value, so callers of
	 * getLegacyProductDiscoveryPathArgument must handle null.
	 */
	private Set<IPath> legacyArg_productDiscoveryPath;
	/**
	 * Makes processArguments a one-shot: args passed on any later call are ignored.
	 */
	private boolean haveProcessedArguments;


	public RTSCHeadlessInitializationParticipant() {
	}


	/*
	 * (non-Javadoc)
	 * @see com.ti.common.core.internal.headless.IHeadlessInitializationParticipant#run(java.util.Set, java.util.Map, boolean, java.lang.String, java.lang.String[])
	 */
	@Override
	public Integer run(Set<IPath> productDiscoveryPath, Map<IPath,FileFilter> productDiscoveryFilters, boolean incrementalMode, String profileTag, String[] args) throws CoreException {
		RTSCProductDiscoveryManager.INSTANCE.initialize();

		processArguments(args);

		ExtensionSiteDiscoveryManager.INSTANCE.ignoreLegacyProducts = !arg_allowLegacyProducts;

		ExtensionSiteDiscoveryManager.INSTANCE.incrementalMode = incrementalMode;
		// The try/finally guarantees the singleton's flags go back to false even if a phase throws
		// something other than Exception.
		try {
			startComplexTask("Searching for deleted extension-sites to uninstall"); //$NON-NLS-1$
			{
				try {
					ExtensionSiteDiscoveryManager.INSTANCE.cleanUpDeletedExtensionSites(
						null,
						new SubtaskProgressReporter(this));
					endTask();
				}
				catch (Exception x) {
					RTSCManagedBuildCorePlugin.log(x);
					setResultCode(EXIT_ERROR);
					failTask();
				}
			}

			startComplexTask("Searching for new extension-sites to install"); //$NON-NLS-1$
			{
				try {
					ExtensionSiteDiscoveryManager.INSTANCE.discoverAndInstallExtensionSites(
						productDiscoveryPath,
						productDiscoveryFilters,
						profileTag,
						null,
						new SubtaskProgressReporter(this));
					endTask();
				}
				catch (Exception x) {
					RTSCManagedBuildCorePlugin.log(x);
					setResultCode(EXIT_ERROR);
					failTask();
				}
			}
			System.out.println();
		}
		finally {
			// Resetting keeps later, non-headless users of the singleton from inheriting this
			// run's settings.
			ExtensionSiteDiscoveryManager.INSTANCE.ignoreLegacyProducts = false;

			ExtensionSiteDiscoveryManager.INSTANCE.incrementalMode = false;
		}

		// Reflects EXIT_ERROR if either phase threw.
		return getResultCode();
	}

	/*
	 * (non-Javadoc)
	 * @see com.ti.common.core.internal.headless.IHeadlessInitializationParticipant#getLegacyProductDiscoveryPathArgument(java.lang.String[])
	 */
	@Override
	public Set<IPath> getLegacyProductDiscoveryPathArgument(String[] args) {
		processArguments(args);

		return legacyArg_productDiscoveryPath;
	}

	private void processArguments(String[] args) {
		if (haveProcessedArguments) {
			return;
		}
		haveProcessedArguments = true;
		// An option that takes a value advances i past that value so the value is not tested as a
		// flag itself.
		for (int i=0; i<args.length; i++) {
			String arg = args[i];
			if (LEGACY_ARG__PRODUCT_DISCOVERY_PATH.equals(arg)) {
				i++;
				// If the path option is the last argument there is no value to consume, so it is
				// silently ignored.
				if (i < args.length) {
					// A repeated path option replaces the earlier set rather than merging;
					// insertion order of paths is kept.
					legacyArg_productDiscoveryPath = new LinkedHashSet<IPath>();
					// Example: the value "C:\a;;C:\b" yields two paths; the empty token between
					// the semicolons becomes an empty path and is skipped.
					for (String token : args[i].split(";")) { //$NON-NLS-1$
						IPath path = Path.fromOSString(token);
						if (!path.isEmpty()) {
							legacyArg_productDiscoveryPath.add(path);
						}
					}
					// Skips the flag check because this argument has already been handled.
					continue;
				}
			}
			if (ARG__ALLOW_LEGACY_PRODUCTS.equals(arg)) {
				arg_allowLegacyProducts= true;
			}
		}
	}
}
