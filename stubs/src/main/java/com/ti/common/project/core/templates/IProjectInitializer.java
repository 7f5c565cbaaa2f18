package com.ti.common.project.core.templates;

/**
 * Host stand-in: code that a template runs on the project created from it.
 */
public interface IProjectInitializer {
}
