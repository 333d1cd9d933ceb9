/*
 * Holds one column's flags, code and size, which parse reads from a byte buffer, plus an optional
 * assigned value; the accessors test single bits of flags.
 */
package com.zallevia.jsql;

public final class ColumnInfo implements ServerResponse {
	private short flags;
	private int size;
	private int assignedValue;
	private int code;
	private boolean assigned;

	public int index;

	public ColumnInfo(byte i) {
		index = i;
	}

	public void parse(byte col, byte[] data, int offset) {
		index = col;

		// Reads flags at offset, code at offset + 2 and size at offset + 4, replacing any earlier
		// values.
		int j = offset;

		flags = JSQLConfig.readShort(data, j);
		j += 2;

		code = JSQLConfig.readShort(data, j);
		j += 2;

		size = JSQLConfig.readInt(data, j);
	}

	public final int getSize() {
		return size;
	}

	public final boolean isNotNullable() {
		return (flags & 1) == 0;
	}

	public final boolean isUpdatable() {
		// Code 193 reports not updatable whatever the flags hold.
		if (code == 193) {
			return false;
		}
		return (flags & 16) != 0;
	}

	public final boolean isNullable() {
		return (flags & 1) != 0;
	}

	public final boolean isCaseSensitive() {
		return (flags & 32) != 0;
	}

	public final boolean isAssigned() {
		return assigned;
	}

	/**
	 * Nothing here sets assigned back to false.
	 */
	public final void setAssignedValue(int i) {
		assignedValue = i;
		assigned = true;
	}

	public final int getAssignedValue() {
		return assignedValue;
	}

}
