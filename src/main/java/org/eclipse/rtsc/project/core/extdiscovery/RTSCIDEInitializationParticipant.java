/*
 * Reads headless start-up arguments into fields, then runs extension-site discovery over the
 * default tool discovery path plus any paths given on the command line. run calls processArguments
 * first, so the fields are set before discovery starts. The legacy-product and incremental flags
 * are set on the shared discovery manager singleton only while discovery runs.
 */
package org.eclipse.rtsc.project.core.extdiscovery;

import com.ti.common.core.internal.headless.IIDEInitializationParticipant;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.rtsc.xdctools.managedbuild.core.products.RTSCProductDiscoveryManager;

/**
 * This class parses command-line arguments and discovers extension sites.
 */
public class RTSCIDEInitializationParticipant implements IIDEInitializationParticipant {

	/* RTSC specific arguments */

	/**
	 * Specifies one or more additional product discovery paths, separated by semicolons.
	 *
	 * <pre>
	 * -rtsc.productDiscoveryPath &lt;path;path&gt;
	 * </pre>
	 */
	public static final String ARG__PRODUCT_DISCOVERY_PATH = "-rtsc.productDiscoveryPath";

	/**
	 * Indicates that legacy products should not be ignored.
	 */
	public static final String ARG__ALLOW_LEGACY_PRODUCTS = "-rtsc.allowLegacyProducts";

	// set by processArguments():
	private Set<IPath> productDiscoveryPath;
	/**
	 * Defaults to false, so legacy products are ignored unless the flag is passed.
	 */
	private boolean allowLegacyProducts;
	private boolean incremental;
	private String profileTag;

	/* (non-Javadoc)
	 * @see com.ti.common.core.internal.headless.IIDEInitializationParticipant#run(java.lang.String[])
	 */
	@Override
	public void run(String[] args) throws CoreException {
		processArguments(args);

		// Null means the path argument never appeared or had no value after it.
		if (productDiscoveryPath != null)
			RTSCProductDiscoveryManager.INSTANCE.addToToolDiscoveryPath(productDiscoveryPath, null);

		try {
			// Legacy products are ignored unless the client explicitly asked to include them
			ExtensionSiteDiscoveryManager.INSTANCE.ignoreLegacyProducts = !allowLegacyProducts;
			ExtensionSiteDiscoveryManager.INSTANCE.incrementalMode = incremental;

			// LinkedHashSet keeps the default paths first and drops duplicates when command-line
			// paths are added.
			Set<IPath> productDiscoveryPath = new LinkedHashSet<>(
				RTSCProductDiscoveryManager.INSTANCE.super_getDefaultToolDiscoveryPath());

			if (this.productDiscoveryPath != null)
				productDiscoveryPath.addAll(this.productDiscoveryPath);

			ExtensionSiteDiscoveryManager.INSTANCE.discoverAndInstallExtensionSites(productDiscoveryPath, null, profileTag, null, null);
		}
		finally {
			// Reset even when discovery throws, so later users of the singleton do not inherit
			// these settings.
			ExtensionSiteDiscoveryManager.INSTANCE.ignoreLegacyProducts = false;
			ExtensionSiteDiscoveryManager.INSTANCE.incrementalMode = false;
		}
	}

	private void processArguments(String[] args) {
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (ARG__PRODUCT_DISCOVERY_PATH.equals(arg)) {
				// The pre-increment consumes the value, so the loop skips it; a trailing flag with
				// no value is ignored.
				if (++i < args.length) {
					// A repeated flag replaces the earlier set rather than adding to it.
					productDiscoveryPath = new LinkedHashSet<>();
					// For "a;;b" the tokens are a, an empty token and b; the empty token gives an
					// empty path, which is dropped.
					for (String token : args[i].split(";")) {
						IPath path = Path.fromOSString(token);
						if (!path.isEmpty())
							productDiscoveryPath.add(path);
					}
				}
			}
			else if (ARG__ALLOW_LEGACY_PRODUCTS.equals(arg)) {
				allowLegacyProducts = true;
			}
			else if ("-ccs.incremental".equals(arg)) {
				incremental = true;
			}
			else if ("-ccs.profileTag".equals(arg)) {
				if (++i < args.length)
					profileTag = args[i];
			}
		}
	}
}
