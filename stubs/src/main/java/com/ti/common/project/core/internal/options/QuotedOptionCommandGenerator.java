package com.ti.common.project.core.internal.options;

/**
 * Host stand-in: base of the generators whose option values are written in double quotes.
 */
public abstract class QuotedOptionCommandGenerator implements IXOptionCommandGenerator {
}
