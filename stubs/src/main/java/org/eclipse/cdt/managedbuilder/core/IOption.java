package org.eclipse.cdt.managedbuilder.core;

/**
 * Host stand-in for CDT's tool option.
 */
public interface IOption {
	int BROWSE_FILE = 1;
	int BROWSE_DIR = 2;

	int getBrowseType();

	/** @return the option's command, written before its value */
	String getCommand();

	/** @return the value of a list option, its items separated by ';', unresolved */
	String getBasicStringListValue();
}
