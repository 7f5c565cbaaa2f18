package com.ti.common.project.core.tools;

import com.ti.common.project.core.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Host stand-in: a kind of tool that the host finds in install folders.
 */
public abstract class AToolType {

	/** What a tool type read from a tool folder: its version and further named values. */
	public static class ToolProperties {
		public final String version;
		private final String creator;
		private final Map<String, String> values = new HashMap<String, String>();

		public ToolProperties(String version, Class<?> creator) {
			this.version = version;
			this.creator = creator.getName();
		}

		public void set(String name, String value) {
			values.put(name, value);
		}

		public String get(String name) {
			return values.get(name);
		}

		public boolean wasCreatedBy(Class<?> type) {
			return creator.equals(type.getName());
		}
	}

	protected final String id;
	private final String name;
	private final String rootMacroName;

	public AToolType(String id, String name, String rootMacroName) {
		this.id = id;
		this.name = name;
		this.rootMacroName = rootMacroName;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getRootMacroName() {
		return rootMacroName;
	}

	/** @return the properties of the tool in the folder, or null if it holds no tool of this type */
	public abstract ToolProperties readToolProperties(File toolDirectory);

	/** @return the version of the tool that the properties describe, or null if it is not of this type */
	public abstract Version testForRecognizedToolVersion(ToolProperties toolProperties);

	/** @return the types ordered by name */
	public static <T extends AToolType> Set<T> sort(Set<T> types) {
		List<T> list = new ArrayList<T>(types);
		list.sort(Comparator.comparing(AToolType::getName));
		return new LinkedHashSet<T>(list);
	}
}
