/*
 * Holds one row as original values in origVals plus pending per-column updates marked in the
 * filled bit set; reads prefer a set update, and commit folds updates into the originals. Separate
 * flags for row completion, end of data and pending updates are each set and cleared by their own
 * methods.
 */
package com.zallevia.jsql;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.BitSet;

class RowBuffer extends CRSBaseRow implements
		Serializable, Cloneable {
	private int columnCount;

	private Object[] updates;

	private boolean hasPending;

	private BitSet filled;

	private boolean rowComplete;

	private boolean endOfData;

	/**
	 * Copies the first numColAvail references from newRow, which must have at least that many
	 * entries.
	 */
	RowBuffer(int numColAvail, Object[] newRow) {
		// Initialize row with 'current' values
		origVals = new Object[numColAvail];
		for (int i = 0; i < numColAvail; i++) {
			origVals[i] = newRow[i];
		}
		updates = new Object[numColAvail];
		filled = new BitSet(numColAvail);
		columnCount = numColAvail;
	}

	RowBuffer(int numColAvail) {
		origVals = new Object[numColAvail];
		updates = new Object[numColAvail];
		filled = new BitSet(numColAvail);
		columnCount = numColAvail;
	}

	protected boolean isColumnSet(int col) {
		return (filled.get(col));
	}

	/**
	 * col is 1-based here and in setColumnObject and setUpdate, while isColumnSet takes a 0-based
	 * index.
	 */
	protected Object getColumnObject(int col) throws SQLException {
		if (isColumnSet(col-1)) {
			return updates[col-1];
		}
		return origVals[col-1];
	}

	protected void reset() {
		hasPending = false;
		for (int i = 0; i < columnCount; i++) {
			updates[i] = null;
			filled.clear(i);
		}
	}

	protected void resetEndOfData() {
		endOfData = false;
	}

	protected void resetFinished() {
		rowComplete = false;
	}

	protected boolean isFinished() {
		return rowComplete;
	}

	protected boolean isEndOfData() {
		return endOfData;
	}

	protected boolean hasPendingUpdates() {
		return hasPending;
	}

	protected void setColumnObject(int col, Object newValue) {
		origVals[col-1] = newValue;
	}

	/**
	 * Afterwards every update slot is null and every bit is clear; columns never updated keep
	 * their original values.
	 */
	protected void commit() {
		for (int i = 0; i < columnCount; i++) {
			if (isColumnSet(i)) {
				origVals[i] = updates[i];
				updates[i] = null;
				filled.clear(i);
			}
		}
		hasPending = false;
	}

	/**
	 * Leaves hasPending unchanged; it turns true only through checkPending.
	 */
	protected void setUpdate(int col, Object newValue) {
		updates[col-1] = newValue;
		markSet(col-1);
	}

	private void markSet(int col) {
		filled.set(col);
	}

	protected void markFinished() {
		rowComplete = true;
	}

	protected void markEndOfData() {
		endOfData = true;
	}

	/**
	 * Only turns hasPending on; reset and commit are what turn it off.
	 */
	protected void checkPending() {
		for (int i = 0; i < columnCount; i++) {
			if (isColumnSet(i)) {
				hasPending = true;
				return;
			}
		}
		return;
	}
}
