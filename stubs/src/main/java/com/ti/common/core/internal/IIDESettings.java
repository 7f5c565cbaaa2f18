package com.ti.common.core.internal;

import java.util.Set;

/**
 * Host stand-in: IDE-wide settings, each a set of strings.
 */
public interface IIDESettings {

	/** @return the stored values; empty, never null, when the setting is unset */
	Set<String> getSetting(String name);

	/** A null or empty value clears the setting. */
	void setSetting(String name, Set<String> value);

	void persistSettings();

	IPendingIDESettingsChange newPendingSettingsChange();
}
