package com.ti.common.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.BundleContext;

/**
 * Host stand-in: base activator of TI plug-ins. Activates the singleton, logs through the
 * platform and hands out the instance-scope preferences of the bundle, which it saves when it stops.
 */
public abstract class BaseTIPlugin extends Plugin {

	protected abstract void singletonInit();

	protected abstract void singletonDispose();

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		singletonInit();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		singletonDispose();
		// an IDE keeps the preferences from one start to the next
		getPreferences().flush();
		super.stop(context);
	}

	public IEclipsePreferences getPreferences() {
		return InstanceScope.INSTANCE.getNode(getBundle().getSymbolicName());
	}

	public IStatus doCreateStatus(int severity, int code, String msg, Throwable t) {
		return new Status(severity, getBundle().getSymbolicName(), code, msg, t);
	}

	public void doLog(IStatus status) {
		Platform.getLog(getBundle()).log(status);
	}

	public void doLog(Throwable t) {
		doLog(t.getMessage(), t);
	}

	public void doLog(String message, Throwable t) {
		doLog(doCreateStatus(t != null ? IStatus.ERROR : IStatus.WARNING, 0, String.valueOf(message), t));
	}
}
