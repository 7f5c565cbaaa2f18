package com.ti.common.project.core.tools;

import com.ti.common.project.core.Version;

/**
 * Host stand-in: a version of a tool type that the host knows how to use; its version says which
 * newer tool versions it supports.
 */
public class AToolDefinition {
	private final Version version;
	private final AToolType type;

	public AToolDefinition(Version version, AToolType type) {
		this.version = version;
		this.type = type;
	}

	public Version getVersion() {
		return version;
	}

	public AToolType getType() {
		return type;
	}

	/**
	 * @param tool a tool described through this definition
	 * @param referenceVersion a definition version or a requested version
	 * @return true if the tool can serve for the reference version
	 */
	public boolean validateAsCompatible(AToolDescriptor tool, Version referenceVersion) {
		return tool.getVersion().isCompatibleWith(referenceVersion);
	}

	/**
	 * Checked when no definition validates a tool as compatible.
	 *
	 * @return true if the tool is at least as new as the reference version
	 */
	public boolean validateAsLastResort(AToolDescriptor tool, Version referenceVersion) {
		return !tool.getVersion().isOlderThan(referenceVersion);
	}
}
