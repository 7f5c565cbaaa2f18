package com.ti.common.project.core.internal.build;

/**
 * Host stand-in: supplies the build macros of a configuration for one product version.
 */
public interface IConfigurationBuildMacroSupplierDelegate {
}
