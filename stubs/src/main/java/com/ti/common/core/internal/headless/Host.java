package com.ti.common.core.internal.headless;

import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.products.ProductDiscoveryManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.atomos.Atomos;
import org.eclipse.core.runtime.IPath;
import org.eclipse.equinox.internal.p2.touchpoint.eclipse.Util;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;

/**
 * Host stand-in: the host's start. Boots Equinox from the class path (one framework per JVM, its
 * instance, configuration, install and p2 data areas under one folder), starts every
 * bundle, installs the bundles that p2 put into the host's profile (as a restarted IDE would) and
 * runs the contributed headless, or with -ide the IDE, initialization participants.
 * <p>
 * Usage: Host [-data folder] [-ide] [participant arguments]
 */
@SuppressWarnings("restriction")
public final class Host {
	private static Framework framework;

	private Host() {
	}

	public static void main(String[] args) throws Exception {
		List<String> arguments = Arrays.asList(args);
		int i = arguments.indexOf("-data"); //$NON-NLS-1$
		start(new File(i >= 0 ? arguments.get(i + 1) : "target/host")); //$NON-NLS-1$
		int result = run(args);
		framework.stop();
		framework.waitForStop(60000);
		System.exit(result);
	}

	/** Boots the framework on first call; later calls return the running one. */
	public static synchronized Framework start(File folder) throws Exception {
		if (framework != null) {
			return framework;
		}
		Map<String, String> config = new HashMap<String, String>();
		config.put("osgi.clean", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		config.put("eclipse.p2.profile", "SDKProfile"); //$NON-NLS-1$ //$NON-NLS-2$
		config.put("osgi.instance.area", new File(folder, "instance").toURI().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		config.put("osgi.configuration.area", new File(folder, "configuration").toURI().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		config.put("osgi.install.area", new File(folder, "install").toURI().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		config.put("eclipse.p2.data.area", new File(folder, "p2").toURI().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		new File(folder, "install").mkdirs(); //$NON-NLS-1$
		if (System.getProperty("osgi.debug") != null) { //$NON-NLS-1$
			config.put("osgi.debug", System.getProperty("osgi.debug")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		framework = Atomos.newAtomos().newFramework(config);
		framework.start();
		startAll(Arrays.asList(framework.getBundleContext().getBundles()));
		startAll(installProfileBundles());
		return framework;
	}

	/**
	 * Runs the initialization participants with the arguments; headless participants get the
	 * discovery path, with the paths of their legacy arguments added to it.
	 *
	 * @return the first non-zero result code of a participant, else 0
	 */
	public static int run(String[] args) throws Exception {
		List<String> arguments = Arrays.asList(args);
		long timestamp = CommonCorePlugin.getDefault().getCurrentP2Context().profile.getTimestamp();
		int result = 0;
		if (arguments.contains("-ide")) { //$NON-NLS-1$
			CommonCorePlugin.setHeadlessMode(false);
			for (IIDEInitializationParticipant participant : CommonCorePlugin.getContributions(
					"com.ti.common.core.ideInitializationParticipants", IIDEInitializationParticipant.class)) { //$NON-NLS-1$
				participant.run(args);
			}
		}
		else {
			CommonCorePlugin.setHeadlessMode(true);
			List<IHeadlessInitializationParticipant> participants = CommonCorePlugin.getContributions(
					"com.ti.common.core.headlessInitializationParticipants", IHeadlessInitializationParticipant.class); //$NON-NLS-1$
			Set<IPath> legacyPath = new LinkedHashSet<IPath>();
			for (IHeadlessInitializationParticipant participant : participants) {
				Set<IPath> path = participant.getLegacyProductDiscoveryPathArgument(args);
				if (path != null) {
					legacyPath.addAll(path);
				}
			}
			if (!legacyPath.isEmpty()) {
				ProductDiscoveryManager.INSTANCE.addToDiscoveryPath(legacyPath, null);
			}
			int i = arguments.indexOf("-ccs.profileTag"); //$NON-NLS-1$
			String profileTag = (i >= 0 && i + 1 < args.length) ? args[i + 1] : null;
			for (IHeadlessInitializationParticipant participant : participants) {
				Integer code = participant.run(ProductDiscoveryManager.INSTANCE.getProductDiscoveryPath(), null,
						arguments.contains("-ccs.incremental"), profileTag, args); //$NON-NLS-1$
				if (code != null && code != 0 && result == 0) {
					result = code;
				}
			}
		}
		if (CommonCorePlugin.getDefault().getCurrentP2Context().profile.getTimestamp() != timestamp) {
			System.out.println("The p2 profile changed: restart needed."); //$NON-NLS-1$
		}
		return result;
	}

	/** Installs the bundles of the host's profile that the framework does not have yet. */
	private static List<Bundle> installProfileBundles() throws BundleException {
		List<Bundle> installed = new ArrayList<Bundle>();
		BundleContext context = framework.getBundleContext();
		CommonCorePlugin.P2Context p2 = CommonCorePlugin.getDefault().getCurrentP2Context();
		IProvisioningAgent agent = context.getService(context.getServiceReference(IProvisioningAgent.class));
		for (IInstallableUnit unit : p2.profile.query(QueryUtil.createIUAnyQuery(), null)) {
			for (IArtifactKey key : unit.getArtifacts()) {
				File file = Util.getArtifactFile(agent, key, p2.profile);
				if ("osgi.bundle".equals(key.getClassifier()) && file != null && !isInstalled(key.getId())) { //$NON-NLS-1$
					installed.add(context.installBundle("reference:" + file.toURI())); //$NON-NLS-1$
					System.out.println("Installed from the p2 profile: " + key.getId() + ' ' + key.getVersion()); //$NON-NLS-1$
				}
			}
		}
		return installed;
	}

	private static boolean isInstalled(String symbolicName) {
		for (Bundle bundle : framework.getBundleContext().getBundles()) {
			if (symbolicName.equals(bundle.getSymbolicName())) {
				return true;
			}
		}
		return false;
	}

	private static void startAll(List<Bundle> bundles) {
		for (Bundle bundle : bundles) {
			if (bundle.getHeaders().get("Fragment-Host") == null) { //$NON-NLS-1$
				try {
					bundle.start();
				}
				catch (BundleException x) {
					System.err.println("Cannot start " + bundle.getSymbolicName() + ": " + x.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
	}
}
