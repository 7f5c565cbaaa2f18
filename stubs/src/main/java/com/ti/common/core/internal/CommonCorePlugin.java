package com.ti.common.core.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Host stand-in: the host's core plug-in. Knows whether the host runs headless, keeps the IDE
 * settings in the configuration area and gives the current state of the host's p2 profile.
 */
public class CommonCorePlugin extends Plugin {

	/** The p2 profile of the running host, as it is now. */
	public static class P2Context {
		public final IProfileRegistry profileRegistry;
		public final IProfile profile;

		P2Context(IProfileRegistry profileRegistry, IProfile profile) {
			this.profileRegistry = profileRegistry;
			this.profile = profile;
		}
	}

	private static CommonCorePlugin plugin;
	private static boolean headless;

	private IDESettings ideSettings;

	public static CommonCorePlugin getDefault() {
		return plugin;
	}

	public static boolean inHeadlessMode() {
		return headless;
	}

	/** Set by the host's start before it runs the initialization participants. */
	public static void setHeadlessMode(boolean headlessMode) {
		headless = headlessMode;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public synchronized IIDESettings getIDEServices() {
		if (ideSettings == null) {
			File dir = new File(Platform.getConfigurationLocation().getURL().getPath(), getBundle().getSymbolicName());
			ideSettings = new IDESettings(new File(dir, "ide.settings")); //$NON-NLS-1$
		}
		return ideSettings;
	}

	/**
	 * @return the host's profile (the framework property eclipse.p2.profile, by default
	 *         SDKProfile), added on first use with the install area as its install folder
	 */
	public P2Context getCurrentP2Context() {
		BundleContext context = getBundle().getBundleContext();
		IProvisioningAgent agent = context.getService(context.getServiceReference(IProvisioningAgent.class));
		IProfileRegistry registry = agent.getService(IProfileRegistry.class);
		String profileId = context.getProperty("eclipse.p2.profile"); //$NON-NLS-1$
		if (profileId == null) {
			profileId = "SDKProfile"; //$NON-NLS-1$
		}
		IProfile profile = registry.getProfile(profileId);
		if (profile == null) {
			String installFolder = Platform.getInstallLocation().getURL().getPath();
			Map<String, String> properties = new HashMap<String, String>();
			properties.put(IProfile.PROP_INSTALL_FOLDER, installFolder);
			properties.put(IProfile.PROP_CACHE, installFolder);
			properties.put(IProfile.PROP_INSTALL_FEATURES, "true"); //$NON-NLS-1$
			properties.put(IProfile.PROP_ENVIRONMENTS, "osgi.os=" + Platform.getOS() + ",osgi.ws=" + Platform.getWS() //$NON-NLS-1$ //$NON-NLS-2$
					+ ",osgi.arch=" + Platform.getOSArch()); //$NON-NLS-1$
			try {
				profile = registry.addProfile(profileId, properties);
			}
			catch (Exception x) {
				getLog().error("Cannot add the p2 profile " + profileId, x); //$NON-NLS-1$
				return null;
			}
		}
		return new P2Context(registry, profile);
	}

	/**
	 * @return the objects contributed to a host extension point through their "class" attribute;
	 *         a class with a static INSTANCE field contributes that instance
	 */
	public static <T> List<T> getContributions(String extensionPointId, Class<T> type) {
		List<T> contributions = new ArrayList<T>();
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(extensionPointId)) {
			try {
				Bundle bundle = Platform.getBundle(element.getContributor().getName());
				Object contribution;
				try {
					contribution = bundle.loadClass(element.getAttribute("class")).getField("INSTANCE").get(null); //$NON-NLS-1$ //$NON-NLS-2$
				}
				catch (NoSuchFieldException x) {
					contribution = element.createExecutableExtension("class"); //$NON-NLS-1$
				}
				contributions.add(type.cast(contribution));
			}
			catch (CoreException | ReflectiveOperationException x) {
				plugin.getLog().error("Cannot create contribution to " + extensionPointId, x); //$NON-NLS-1$
			}
		}
		return contributions;
	}

	private static class IDESettings implements IIDESettings {
		private final File file;
		private final Properties values = new Properties();

		IDESettings(File file) {
			this.file = file;
			if (file.isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					values.load(in);
				}
				catch (IOException x) {
					plugin.getLog().error("Cannot read " + file, x); //$NON-NLS-1$
				}
			}
		}

		@Override
		public synchronized Set<String> getSetting(String name) {
			String value = values.getProperty(name);
			if (value == null) {
				return Collections.emptySet();
			}
			return new LinkedHashSet<String>(Arrays.asList(value.split("\n"))); //$NON-NLS-1$
		}

		@Override
		public synchronized void setSetting(String name, Set<String> value) {
			if (value == null || value.isEmpty()) {
				values.remove(name);
			}
			else {
				values.setProperty(name, String.join("\n", value)); //$NON-NLS-1$
			}
		}

		@Override
		public synchronized void persistSettings() {
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				values.store(out, null);
			}
			catch (IOException x) {
				plugin.getLog().error("Cannot write " + file, x); //$NON-NLS-1$
			}
		}

		@Override
		public IPendingIDESettingsChange newPendingSettingsChange() {
			return new PendingChange(this);
		}
	}

	private static class PendingChange implements IPendingIDESettingsChange {
		private final IIDESettings master;
		private final Map<String, Set<String>> changes = new LinkedHashMap<String, Set<String>>();
		private Map<String, Set<String>> snapshot;

		PendingChange(IIDESettings master) {
			this.master = master;
		}

		@Override
		public Set<String> getSetting(String name) {
			Set<String> value = changes.get(name);
			return changes.containsKey(name) ? (value == null ? Collections.<String>emptySet() : value) : master.getSetting(name);
		}

		@Override
		public void setSetting(String name, Set<String> value) {
			changes.put(name, value);
		}

		@Override
		public void persistSettings() {
			// held back until apply()
		}

		@Override
		public IPendingIDESettingsChange newPendingSettingsChange() {
			return master.newPendingSettingsChange();
		}

		@Override
		public void captureSnapshot(IProvisioningPlan plan) {
			snapshot = new LinkedHashMap<String, Set<String>>(changes);
		}

		@Override
		public void apply() {
			for (Map.Entry<String, Set<String>> e : (snapshot != null ? snapshot : changes).entrySet()) {
				master.setSetting(e.getKey(), e.getValue());
			}
			master.persistSettings();
		}
	}
}
