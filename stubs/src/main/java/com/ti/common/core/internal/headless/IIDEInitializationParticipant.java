package com.ti.common.core.internal.headless;

import org.eclipse.core.runtime.CoreException;

/**
 * Host stand-in: a step that the host runs when the IDE starts, with the command-line arguments.
 */
public interface IIDEInitializationParticipant {

	void run(String[] args) throws CoreException;
}
