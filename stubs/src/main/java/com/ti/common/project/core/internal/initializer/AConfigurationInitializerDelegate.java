package com.ti.common.project.core.internal.initializer;

/**
 * Host stand-in: initializes a new build configuration for one product version.
 */
public abstract class AConfigurationInitializerDelegate {
}
