package com.ti.common.project.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in: kind of a project's build output. One instance per name, so instances compare by
 * reference.
 */
public final class OutputType {
	private static final Map<String, OutputType> TYPES = new HashMap<String, OutputType>();

	private final String name;

	private OutputType(String name) {
		this.name = name;
	}

	public static synchronized OutputType fromString(String name) {
		return TYPES.computeIfAbsent(name, OutputType::new);
	}

	@Override
	public String toString() {
		return name;
	}
}
