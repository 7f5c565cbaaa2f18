package com.ti.common.core;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Host stand-in: a file-system path as the host's product descriptors hold it.
 */
public final class XTIPath {
	private final IPath path;

	private XTIPath(IPath path) {
		this.path = path;
	}

	public static XTIPath fromOSString(String location) {
		return new XTIPath(Path.fromOSString(location));
	}
}
