package org.eclipse.rtsc.xdctools.ui;

import com.ti.common.core.ICommonTypes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.rtsc.xdctools.managedbuild.core.IRTSCApplicationTemplateInfo;
import org.eclipse.rtsc.xdctools.managedbuild.core.IRTSCConfigurationTemplateInfo;
import org.eclipse.rtsc.xdctools.managedbuild.core.IRTSCUtilsServer4;

/**
 * XDCtools stand-in for the utils server that XDCtools' xs normally backs. Targets are named
 * from the device's core; platforms, build profiles, repositories and packages are the package
 * folders (those holding a package.xdc) found on disk.
 */
public class RTSCUtilsServer implements IRTSCUtilsServer4 {
	private final Map<IPath, List<String>> platformsByRepository = new HashMap<IPath, List<String>>();

	@Override
	public void init() {
		reset();
	}

	@Override
	public synchronized void reset() {
		platformsByRepository.clear();
	}

	@Override
	public String getRtscTarget(ICommonTypes.DeviceFamily deviceFamily, ICommonTypes.DeviceVariant deviceVariant,
			ICommonTypes.ToolChain toolChain, ICommonTypes.Endianness endianness, boolean fileIO) {
		if (deviceFamily == null || deviceVariant == null) {
			return null;
		}
		if (toolChain == ICommonTypes.ToolChain.GNU) {
			return "gnu.targets.arm." + deviceVariant; //$NON-NLS-1$
		}
		return "ti.targets." + (deviceFamily == ICommonTypes.DeviceFamily.ARM ? "arm." : "") + (fileIO ? "elf." : "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				+ deviceVariant + (endianness != null && endianness != ICommonTypes.Endianness.LITTLE ? "_big_endian" : ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The variant is the core whose name the part number holds. */
	@Override
	public String getRtscTarget(ICommonTypes.DeviceFamily deviceFamily, String deviceVariant, ICommonTypes.ToolChain toolChain,
			ICommonTypes.Endianness endianness, boolean fileIO) {
		return getRtscTarget(deviceFamily, variantOf(deviceVariant), toolChain, endianness, fileIO);
	}

	@Override
	public String getRtscTarget(ICommonTypes.DeviceFamily deviceFamily, ICommonTypes.DeviceVariant deviceVariant, String deviceName,
			Map<String, String> compilerOptions, ICommonTypes.ToolChain toolChain, ICommonTypes.Endianness endianness, boolean fileIO) {
		ICommonTypes.DeviceVariant variant = variantOf(deviceName);
		return getRtscTarget(deviceFamily, variant != null ? variant : deviceVariant, toolChain, endianness, fileIO);
	}

	private static ICommonTypes.DeviceVariant variantOf(String partNumber) {
		ICommonTypes.DeviceVariant found = null;
		for (ICommonTypes.DeviceVariant variant : ICommonTypes.DeviceVariant.values()) {
			if (partNumber != null && partNumber.toUpperCase().contains(variant.name())
					&& (found == null || found.name().length() < variant.name().length())) {
				found = variant;
			}
		}
		return found;
	}

	/** @return the platform packages (named *.platforms.*) of the repositories */
	@Override
	public synchronized List<String> getRTSCPlatforms(IPath xdcPath, String rtscVersion, List<IPath> additionalRepositories,
			IProgressMonitor monitor) throws IOException {
		List<String> platforms = new LinkedList<String>();
		for (IPath repository : additionalRepositories) {
			List<String> repositoryPlatforms = platformsByRepository.get(repository);
			if (repositoryPlatforms == null) {
				repositoryPlatforms = new ArrayList<String>();
				for (String name : packages(repository.toFile().toPath())) {
					if (name.contains(".platforms.")) { //$NON-NLS-1$
						repositoryPlatforms.add(name);
					}
				}
				platformsByRepository.put(repository, repositoryPlatforms);
			}
			platforms.addAll(repositoryPlatforms);
		}
		return platforms;
	}

	/** @return the "packages" folder of XDCtools, relative to it */
	@Override
	public List<IPath> getRTSCPackageRepositories(IPath xdcPath) throws IOException {
		if (!xdcPath.toFile().isDirectory()) {
			throw new IOException("No such folder: " + xdcPath); //$NON-NLS-1$
		}
		return xdcPath.append("packages").toFile().isDirectory() //$NON-NLS-1$
				? Collections.singletonList(org.eclipse.core.runtime.Path.fromPortableString("packages")) //$NON-NLS-1$
				: Collections.<IPath>emptyList();
	}

	/** @return the names of the profile scripts (*.xs) in XDCtools' packages/xdc/bld/profiles */
	@Override
	public List<String> getRTSCBuildProfiles(IPath xdcPath, List<IPath> additionalRepositories, String platform) {
		List<String> profiles = new ArrayList<String>();
		String[] names = xdcPath.append("packages/xdc/bld/profiles").toFile().list(); //$NON-NLS-1$
		for (String name : (names != null) ? names : new String[0]) {
			if (name.endsWith(".xs")) { //$NON-NLS-1$
				profiles.add(name.substring(0, name.length() - 3));
			}
		}
		Collections.sort(profiles);
		return profiles;
	}

	@Override
	@Deprecated
	public String getDefaultRTSCPlatform(IPath xdcPath, List<IPath> additionalRepositories, String rtscVersion) {
		try {
			List<String> platforms = getRTSCPlatforms(xdcPath, rtscVersion, additionalRepositories, null);
			return platforms.isEmpty() ? null : platforms.get(0);
		}
		catch (IOException x) {
			return null;
		}
	}

	@Override
	@Deprecated
	public List<IRTSCConfigurationTemplateInfo> getRTSCConfigurationTemplates(IPath xdcPath, List<IPath> additionalRepositories,
			IPath schemaPath) {
		return Collections.emptyList();
	}

	@Override
	@Deprecated
	public List<IRTSCApplicationTemplateInfo> getRTSCApplicationTemplates(IPath xdcPath, List<IPath> additionalRepositories,
			IPath schemaPath) {
		return Collections.emptyList();
	}

	/** @return true if XDCtools' packages or one of the repositories holds the package */
	@Override
	public boolean isPackageAvailable(String packageName, IPath xdcPath, List<IPath> additionalRepositoryPaths) throws IOException {
		List<IPath> repositories = new ArrayList<IPath>(additionalRepositoryPaths);
		repositories.add(0, xdcPath.append("packages")); //$NON-NLS-1$
		for (IPath repository : repositories) {
			if (new File(repository.append(packageName.replace('.', '/')).toFile(), "package.xdc").isFile()) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

	@Override
	public String generateMakefileInit(IConfiguration configuration) {
		return "CONFIG_NAME := " + configuration.getName() + '\n'; //$NON-NLS-1$
	}

	@Override
	public String generateMakefileDefs(IConfiguration configuration) {
		return "GEN_CMDS += " + configuration.getName() + "/configPkg/compiler.opt\n"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public String generateMakefileTargets(IConfiguration configuration) {
		return configuration.getName() + "/configPkg/compiler.opt: $(CFG_SRCS)\n\t$(XDC) configuro\n"; //$NON-NLS-1$
	}

	/** @return the names of the packages in the repository; throws if it cannot be read */
	private static List<String> packages(Path repository) throws IOException {
		List<String> names = new ArrayList<String>();
		try (Stream<Path> files = Files.walk(repository, 8)) {
			files.filter(f -> f.getFileName().toString().equals("package.xdc")) //$NON-NLS-1$
					.forEach(f -> names.add(repository.relativize(f.getParent()).toString().replace(File.separatorChar, '.')));
		}
		Collections.sort(names);
		return names;
	}
}
