package com.ti.common.core.internal;

import org.eclipse.equinox.p2.engine.IProvisioningPlan;

/**
 * Host stand-in: settings changes held back until a provisioning operation succeeds.
 */
public interface IPendingIDESettingsChange extends IIDESettings {

	/** Freezes the changes made so far as the ones that belong to the given plan. */
	void captureSnapshot(IProvisioningPlan plan);

	/** Writes the frozen (or else all) changes into the IDE settings and persists them. */
	void apply();
}
