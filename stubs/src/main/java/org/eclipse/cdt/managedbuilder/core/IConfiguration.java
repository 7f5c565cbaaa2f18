package org.eclipse.cdt.managedbuilder.core;

/**
 * Host stand-in for CDT's build configuration.
 */
public interface IConfiguration {

	String getName();
}
