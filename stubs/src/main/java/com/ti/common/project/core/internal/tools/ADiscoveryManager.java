package com.ti.common.project.core.internal.tools;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.osgi.framework.BundleContext;

/**
 * Host stand-in: base of the host's discovery managers. Discovers once on initialization and
 * again on each refresh.
 */
public abstract class ADiscoveryManager {

	/** An entry of the discovery path. */
	public static class PathEntry {
		public final IPath path;

		public PathEntry(IPath path) {
			this.path = path;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof PathEntry && ((PathEntry) o).path.equals(path);
		}

		@Override
		public int hashCode() {
			return path.hashCode();
		}
	}

	private boolean initialized;

	protected void initialize(BundleContext context) {
		synchronized (this) {
			if (initialized) {
				return;
			}
			initialized = true;
		}
		refresh(null);
	}

	protected synchronized void dispose() {
		initialized = false;
	}

	/** Discovers anew, as the host does after a change of the discovery path or a restart. */
	public synchronized void refresh(IProgressMonitor monitor) {
		doRefresh(monitor != null ? monitor : new NullProgressMonitor());
	}

	protected abstract void doRefresh(IProgressMonitor monitor);
}
