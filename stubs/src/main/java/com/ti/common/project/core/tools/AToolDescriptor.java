package com.ti.common.project.core.tools;

import com.ti.common.project.core.Version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IPath;

/**
 * Host stand-in: a tool found at a location, with the definition it is used through.
 */
public abstract class AToolDescriptor {
	private final Version version;
	private final IPath location;
	private final AToolDefinition definition;

	public AToolDescriptor(Version version, IPath location, AToolDefinition definition) {
		this.version = version;
		this.location = location;
		this.definition = definition;
	}

	public Version getVersion() {
		return version;
	}

	public IPath getLocation() {
		return location;
	}

	public AToolDefinition getDefinition() {
		return definition;
	}

	/** @return a warning about the tool, or null; the tool's folder must exist */
	public String getWarning() {
		return location.toFile().isDirectory() ? null : "Missing folder: " + location.toOSString(); //$NON-NLS-1$
	}

	/** @return the tools ordered newest first */
	public static <T extends AToolDescriptor> Set<T> sort(Collection<T> tools) {
		List<T> list = new ArrayList<T>(tools);
		list.sort((a, b) -> b.getVersion().compareTo(a.getVersion()));
		return new LinkedHashSet<T>(list);
	}
}
