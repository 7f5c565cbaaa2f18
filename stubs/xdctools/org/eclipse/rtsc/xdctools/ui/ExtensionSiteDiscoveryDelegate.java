package org.eclipse.rtsc.xdctools.ui;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.rtsc.project.core.extdiscovery.ExtensionSiteDiscoveryManager;
import org.eclipse.rtsc.project.core.extdiscovery.IExtensionSiteDiscoveryDelegate;

/**
 * XDCtools stand-in for the UI plug-in's discovery delegate: the scheduled discovery installs the
 * sites that are ready, as a user accepting all of them would.
 */
public class ExtensionSiteDiscoveryDelegate implements IExtensionSiteDiscoveryDelegate {

	@Override
	public void initialize() {
	}

	@Override
	public void dispose() {
	}

	@Override
	public Job scheduleDiscovery(boolean generatePendingChange) {
		Job job = new Job("Extension-site discovery") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					ExtensionSiteDiscoveryManager manager = ExtensionSiteDiscoveryManager.INSTANCE;
					manager.installExtensionSites(manager.discoverExtensionSites_ready(monitor), null, monitor, null);
					return Status.OK_STATUS;
				}
				catch (CoreException x) {
					return x.getStatus();
				}
			}
		};
		job.schedule();
		return job;
	}
}
