package com.ti.common.core.internal.headless;

/**
 * Host stand-in: progress of a headless initialization step, written to standard output.
 */
public interface IHeadlessProgressReporter {

	/** @param format a {@link String#format} pattern */
	void note(String format, Object... args);

	void startTask(String name);

	void endTask();

	void failTask();

	/** Reports nothing. */
	class Null implements IHeadlessProgressReporter {
		@Override
		public void note(String format, Object... args) {
		}

		@Override
		public void startTask(String name) {
		}

		@Override
		public void endTask() {
		}

		@Override
		public void failTask() {
		}
	}
}
