package com.ti.common.core.internal.headless;

import java.io.FileFilter;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Host stand-in: a step that the host's headless start runs.
 */
public interface IHeadlessInitializationParticipant {

	/**
	 * @return the participant's result code, or null if it has none
	 */
	Integer run(Set<IPath> productDiscoveryPath, Map<IPath, FileFilter> productDiscoveryFilters, boolean incrementalMode,
			String profileTag, String[] args) throws CoreException;

	/**
	 * @return the product discovery path given through the participant's own legacy argument, or null
	 */
	Set<IPath> getLegacyProductDiscoveryPathArgument(String[] args);

	/** Base of participants: result code and task reporting on standard output. */
	abstract class Impl implements IHeadlessInitializationParticipant {
		public static final int EXIT_ERROR = 1;

		private Integer resultCode;

		protected void setResultCode(int resultCode) {
			this.resultCode = resultCode;
		}

		protected Integer getResultCode() {
			return resultCode;
		}

		protected void startComplexTask(String name) {
			System.out.println(name + "..."); //$NON-NLS-1$
		}

		protected void endTask() {
			System.out.println("  done"); //$NON-NLS-1$
		}

		protected void failTask() {
			System.out.println("  failed"); //$NON-NLS-1$
		}

		@Override
		public Set<IPath> getLegacyProductDiscoveryPathArgument(String[] args) {
			return null;
		}

		/** Reports the sub-steps of the participant's current task, indented. */
		public static class SubtaskProgressReporter implements IHeadlessProgressReporter {
			private final Impl participant;

			public SubtaskProgressReporter(Impl participant) {
				this.participant = participant;
			}

			@Override
			public void note(String format, Object... args) {
				System.out.println("  " + String.format(format, args)); //$NON-NLS-1$
			}

			@Override
			public void startTask(String name) {
				participant.startComplexTask("  " + name); //$NON-NLS-1$
			}

			@Override
			public void endTask() {
				participant.endTask();
			}

			@Override
			public void failTask() {
				participant.failTask();
			}
		}
	}
}
