package com.ti.common.core.internal;

import java.text.MessageFormat;

/**
 * Host stand-in: trace output of TI plug-ins, written to standard output.
 */
public abstract class BaseTITracing {

	public static void trace(Class<?> source, String message, Object... args) {
		String text = (args.length == 0) ? message : MessageFormat.format(message, args);
		System.out.println("[" + source.getSimpleName() + "] " + text); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
