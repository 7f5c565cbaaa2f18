package com.ti.common.project.core;

/**
 * Host stand-in: a product version major.minor.micro.patch, read from numbers separated by '.' or
 * '_' (a folder named xdctools_3_32_00_06 gives 3.32.0.6). An absent micro or patch number is -1,
 * "unspecified". A version given as a definition version can also say which newer versions the
 * definition supports.
 */
public final class Version implements Comparable<Version> {
	public static final Version ZERO = new Version(0, 0, 0, 0, false, null);

	public final int major;
	public final int minor;
	public final int micro;
	public final int patch;

	private final boolean supportsNewerVersions;
	private final Version supportsNewerVersionsUpto;

	private Version(int major, int minor, int micro, int patch, boolean supportsNewerVersions, Version upto) {
		this.major = major;
		this.minor = minor;
		this.micro = micro;
		this.patch = patch;
		this.supportsNewerVersions = supportsNewerVersions;
		this.supportsNewerVersionsUpto = upto;
	}

	/**
	 * @return the version, or null when the text is null or not one to four numbers
	 */
	public static Version parse(String text) {
		if (text == null) {
			return null;
		}
		String[] parts = text.trim().split("[._]"); //$NON-NLS-1$
		if (parts.length > 4) {
			return null;
		}
		int[] numbers = { 0, 0, -1, -1 };
		try {
			for (int i = 0; i < parts.length; i++) {
				numbers[i] = Integer.parseInt(parts[i]);
				if (numbers[i] < 0) {
					return null;
				}
			}
		}
		catch (NumberFormatException x) {
			return null;
		}
		return new Version(numbers[0], numbers[1], numbers[2], numbers[3], false, null);
	}

	/** @return a copy that supports (or not) any newer version */
	public Version setSupportsNewerVersions(boolean supportsNewerVersions) {
		return new Version(major, minor, micro, patch, supportsNewerVersions, null);
	}

	/** @return a copy that supports newer versions up to and including the given one */
	public Version setSupportsNewerVersionsUpto(Version upto) {
		return new Version(major, minor, micro, patch, true, upto);
	}

	public boolean isOlderThan(Version other) {
		return compareTo(other) < 0;
	}

	/**
	 * Same major, minor and micro number (an unspecified micro matches any); weakly equivalent
	 * versions also have the same patch number, where both give one.
	 */
	public boolean isEquivalentTo(Version other, boolean weak) {
		return major == other.major && minor == other.minor && matches(micro, other.micro)
				&& (!weak || matches(patch, other.patch));
	}

	/**
	 * @param reference a requested or a definition version
	 * @return true if this version has the reference's major number, or is one of the newer
	 *         versions that the reference supports
	 */
	public boolean isCompatibleWith(Version reference) {
		if (major == reference.major) {
			return true;
		}
		return reference.supportsNewerVersions && !isOlderThan(reference)
				&& (reference.supportsNewerVersionsUpto == null || !reference.supportsNewerVersionsUpto.isOlderThan(this));
	}

	private static boolean matches(int a, int b) {
		return a == -1 || b == -1 || a == b;
	}

	@Override
	public int compareTo(Version o) {
		int c = Integer.compare(major, o.major);
		c = (c != 0) ? c : Integer.compare(minor, o.minor);
		c = (c != 0) ? c : Integer.compare(micro, o.micro);
		return (c != 0) ? c : Integer.compare(patch, o.patch);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Version && compareTo((Version) o) == 0;
	}

	@Override
	public int hashCode() {
		return ((major * 31 + minor) * 31 + micro) * 31 + patch;
	}

	@Override
	public String toString() {
		return major + "." + minor + (micro >= 0 ? "." + micro : "") + (patch >= 0 ? "." + patch : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
