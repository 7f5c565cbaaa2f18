package com.ti.common.project.core.internal.tools;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.tools.AToolDefinition;
import com.ti.common.project.core.tools.AToolDescriptor;
import com.ti.common.project.core.tools.AToolType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Host stand-in: finds the tools of the manager's tool types in the folders of its discovery path
 * and registers each through the newest definition whose version it supports.
 */
public abstract class AToolDiscoveryManager extends ADiscoveryManager {

	protected abstract Set<? extends AToolType> getToolTypes();

	protected abstract Set<? extends AToolDefinition> getToolDefinitions(AToolType toolType);

	protected abstract AToolDescriptor registerTool(Version toolVersion, IPath toolLocation, AToolDefinition toolDefinition);

	protected abstract AToolDescriptor registerUnsupportedTool(Version toolVersion, IPath toolLocation, AToolDefinition toolDefinition);

	protected abstract Set<IPath> getToolDiscoveryPath();

	/** @return tools that the manager knows of without searching; their folders are not searched */
	protected Map<File, Version> getToolsKnownWithoutDiscovery() {
		return Collections.emptyMap();
	}

	/** @return the folders of the discovery path, each with its sub-folders */
	protected Set<File> getToolDiscoverySearchPath() {
		return ProductDiscoveryManager.toSearchPath(getToolDiscoveryPath());
	}

	@Override
	protected void doRefresh(IProgressMonitor monitor) {
		Map<File, Version> knownTools = getToolsKnownWithoutDiscovery();
		for (Map.Entry<File, Version> e : knownTools.entrySet()) {
			ILog.of(AToolDiscoveryManager.class).info("Known tool " + e.getValue() + " at " + e.getKey()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		for (File dir : getToolDiscoverySearchPath()) {
			if (knownTools.containsKey(dir)) {
				continue;
			}
			for (AToolType type : getToolTypes()) {
				AToolType.ToolProperties properties = type.readToolProperties(dir);
				Version version = (properties != null) ? type.testForRecognizedToolVersion(properties) : null;
				if (version != null) {
					processToolDeclaration(version, Path.fromOSString(dir.getAbsolutePath()), type);
				}
			}
		}
	}

	/**
	 * Registers a tool through the newest definition of its type whose version it supports (see
	 * {@link #getToolDefinition}), else as unsupported.
	 */
	protected AToolDescriptor processToolDeclaration(Version version, IPath location, AToolType type) {
		AToolDefinition definition = getToolDefinition(version, getToolDefinitions(type));
		return (definition != null) ? registerTool(version, location, definition) : registerUnsupportedTool(version, location, null);
	}

	protected List<Version> getToolVersions(Collection<? extends AToolDescriptor> tools) {
		List<Version> versions = new ArrayList<Version>();
		for (AToolDescriptor tool : tools) {
			versions.add(tool.getVersion());
		}
		return versions;
	}

	/**
	 * @param upperBound if not null, no newer version is returned
	 * @param limitToCCSDeliveredToolsOnly if true, only tools in the host's default discovery path count
	 * @return the highest version of the tools, or null
	 */
	protected Version getHighestAvailableToolVersion(Collection<? extends AToolDescriptor> tools, Version upperBound,
			boolean limitToCCSDeliveredToolsOnly) {
		Version highest = null;
		for (AToolDescriptor tool : tools) {
			if (upperBound != null && upperBound.isOlderThan(tool.getVersion())) {
				continue;
			}
			if (limitToCCSDeliveredToolsOnly && !isUnder(tool.getLocation(), super_getDefaultToolDiscoveryPath())) {
				continue;
			}
			if (highest == null || highest.isOlderThan(tool.getVersion())) {
				highest = tool.getVersion();
			}
		}
		return highest;
	}

	/**
	 * @return the version of the newest definition that is no newer than the tool version and that
	 *         supports it, or null
	 */
	protected Version getToolDefinitionVersion(Version toolVersion, Collection<? extends AToolDefinition> definitions) {
		AToolDefinition definition = getToolDefinition(toolVersion, definitions);
		return (definition != null) ? definition.getVersion() : null;
	}

	/** @return the newest definition that is no newer than the tool version and that supports it, or null */
	private static AToolDefinition getToolDefinition(Version toolVersion, Collection<? extends AToolDefinition> definitions) {
		AToolDefinition result = null;
		if (definitions != null) {
			for (AToolDefinition definition : definitions) {
				Version v = definition.getVersion();
				if (!toolVersion.isOlderThan(v) && toolVersion.isCompatibleWith(v) && (result == null || result.getVersion().isOlderThan(v))) {
					result = definition;
				}
			}
		}
		return result;
	}

	/**
	 * @return the version of the tool that serves the requested version: an equivalent one, else
	 *         the newest validated as compatible, else as a last resort; null if none
	 */
	protected Version findSupportedToolVersion(Version version, Collection<? extends AToolDescriptor> tools) {
		if (version == null) {
			return null;
		}
		for (AToolDescriptor tool : tools) {
			if (tool.getVersion().isEquivalentTo(version, false)) {
				return tool.getVersion();
			}
		}
		for (AToolDescriptor tool : tools) {
			if (tool.getDefinition().validateAsCompatible(tool, version)) {
				return tool.getVersion();
			}
		}
		for (AToolDescriptor tool : tools) {
			if (tool.getDefinition().validateAsLastResort(tool, version)) {
				return tool.getVersion();
			}
		}
		return null;
	}

	public Set<IPath> super_getDefaultToolDiscoveryPath() {
		return ProductDiscoveryManager.INSTANCE.getDefaultDiscoveryPath();
	}

	/** Adds folders to the host's discovery path and discovers anew. */
	public void addToToolDiscoveryPath(Set<IPath> dirs, IProgressMonitor monitor) {
		ProductDiscoveryManager.INSTANCE.addToDiscoveryPath(dirs, monitor);
		refresh(monitor);
	}

	private static boolean isUnder(IPath location, Set<IPath> roots) {
		for (IPath root : roots) {
			if (root.isPrefixOf(location)) {
				return true;
			}
		}
		return false;
	}
}
