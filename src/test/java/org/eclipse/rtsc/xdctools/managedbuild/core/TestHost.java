package org.eclipse.rtsc.xdctools.managedbuild.core;

import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.core.internal.headless.Host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UninstallOperation;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.osgi.framework.BundleContext;

/**
 * Starts the host (one framework per test JVM) and makes the folders and files that tests use.
 */
public final class TestHost {
	private static File folder;
	private static boolean started;

	private TestHost() {
	}

	/** @return the test's folder, made on the first call */
	public static synchronized File folder() throws IOException {
		if (folder == null) {
			folder = Files.createTempDirectory("rtsc-test").toFile(); //$NON-NLS-1$
		}
		return folder;
	}

	/** Exit code and output of a run of the host. */
	public record Run(int exitCode, String output) {
	}

	/**
	 * Runs the host's start in a JVM of its own on the host folder, as an earlier start of the
	 * IDE; only before {@link #start()}.
	 */
	public static Run runHost(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"-cp", System.getProperty("java.class.path"), Host.class.getName(), "-data", new File(folder(), "host").getPath())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		System.out.print(output);
		return new Run(process.waitFor(), output);
	}

	/** Starts the host on the host folder, once per JVM. */
	public static synchronized void start() throws Exception {
		if (!started) {
			Host.start(new File(folder(), "host")); //$NON-NLS-1$
			started = true;
		}
	}

	/**
	 * Makes an extension site: folder/eclipse/.eclipseextension and a product feature and plug-in
	 * both named id.product_version, the plug-in with the given plugin.xml (or none).
	 */
	public static File site(File folder, String id, String version, String pluginXml) throws IOException {
		String name = id + ".product_" + version; //$NON-NLS-1$
		write(new File(folder, "eclipse/.eclipseextension"), "id=" + name + "\nname=" + name + "\nversion=" + version + "\n"); //$NON-NLS-1$
		write(new File(folder, "eclipse/features/" + name + "/feature.xml"), "<feature id=\"" + name + "\" version=\"" + version //$NON-NLS-1$
				+ "\">\n<plugin id=\"" + name + "\" version=\"" + version + "\" unpack=\"false\"/>\n</feature>\n");
		bundle(new File(folder, "eclipse/plugins/" + name), name, version, pluginXml); //$NON-NLS-1$
		return folder;
	}

	/** Makes a plug-in folder with its MANIFEST.MF and the given plugin.xml (or none). */
	public static File bundle(File dir, String symbolicName, String version, String pluginXml) throws IOException {
		write(new File(dir, "META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n" //$NON-NLS-1$
				+ "Bundle-SymbolicName: " + symbolicName + ";singleton:=true\nBundle-Version: " + version + "\n");
		if (pluginXml != null) {
			write(new File(dir, "plugin.xml"), pluginXml); //$NON-NLS-1$
		}
		return dir;
	}

	/** Makes an XDCtools site folder/xdctools_name, with a packages folder. */
	public static File xdctoolsSite(File folder, String name, String version) throws IOException {
		return packagedSite(new File(folder, "xdctools_" + name), "org.eclipse.rtsc.xdctools", version); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Makes a BIOS site folder/bios_name, with a packages folder. */
	public static File biosSite(File folder, String name, String version) throws IOException {
		return packagedSite(new File(folder, "bios_" + name), "com.ti.rtsc.bios", version); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static File packagedSite(File folder, String id, String version) throws IOException {
		new File(folder, "packages").mkdirs(); //$NON-NLS-1$
		return site(folder, id, version, null);
	}

	/** Installs the sites in a host run of its own, then starts the host, as the IDE restarts after an install. */
	public static void installAndStart(File sites) throws Exception {
		runHost("-rtsc.productDiscoveryPath", sites.getPath()); //$NON-NLS-1$
		start();
	}

	/** @return true if the host's p2 profile holds an installable unit with the id */
	public static boolean inProfile(String id) {
		return !CommonCorePlugin.getDefault().getCurrentP2Context().profile.query(QueryUtil.createIUQuery(id), null).isEmpty();
	}

	/** Takes a product site's feature out of the host's p2 profile, as p2 does when a newer version replaces it. */
	public static void removeFromProfile(String featureId) throws Exception {
		BundleContext context = CommonCorePlugin.getDefault().getBundle().getBundleContext();
		UninstallOperation operation = new UninstallOperation(new ProvisioningSession(context.getService(context.getServiceReference(
				IProvisioningAgent.class))), CommonCorePlugin.getDefault().getCurrentP2Context().profile.query(
						QueryUtil.createIUQuery(featureId + ".feature.group"), null).toUnmodifiableSet()); //$NON-NLS-1$
		operation.resolveModal(new NullProgressMonitor());
		operation.getProvisioningJob(null).runModal(new NullProgressMonitor());
	}

	/** @return a plugin.xml that defines a product type and declares a product of it */
	public static String productPluginXml(String typeId, String typeName, String version, String productContent) {
		return "<?xml version=\"1.0\"?>\n<?eclipse version=\"3.4\"?>\n<plugin>\n" //$NON-NLS-1$
				+ "<extension point=\"org.eclipse.rtsc.xdctools.managedbuild.core.rtscProductTypes\">\n" //$NON-NLS-1$
				+ "<productType id=\"" + typeId + "\" name=\"" + typeName + "\"/>\n</extension>\n" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "<extension point=\"org.eclipse.rtsc.xdctools.managedbuild.core.rtscProducts\">\n" //$NON-NLS-1$
				+ "<product productTypeId=\"" + typeId + "\" version=\"" + version + "\"" + productContent + "</product>\n</extension>\n</plugin>\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** Writes a file, making its folders. */
	public static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}
}
