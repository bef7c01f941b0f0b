/*
 * Holds the migration's batch size and its overall status codes, which are stored as ints and
 * mapped back to the enum.
 */
package com.calvodex.servicedesk.optood.util;

/** Constants of the OP-to-OD data migration. */
public final class OPtoODConstants {

	/** Records read per batch. */
	public static final int BATCH_SIZE = 100;

	/** State of the migration as a whole, stored as its int value. */
	public enum MigrationStatus {
		NOT_STARTED(0), RUNNING(1), COMPLETED(2), FAILED(3), RE_RUNNING(4), STOPPED(5);

		private final int value;

		MigrationStatus(int value) {
			this.value = value;
		}

		public int intValue() {
			return value;
		}

		/**
		 * Searches the six codes in turn, so any int outside 0 to 5 throws
		 * IllegalArgumentException.
		 */
		public static MigrationStatus valueOf(int value) {
			for (MigrationStatus s : values()) {
				if (s.value == value) {
					return s;
				}
			}
			throw new IllegalArgumentException("Unknown migration status " + value);
		}
	}

	private OPtoODConstants() {
	}
}
