/*
 * Wraps a fixed-width array of column descriptors that callers fill; dump prints each name and
 * table type to standard output, and copyNames copies names by position.
 */
package com.zallevia.jsql;

public final class ColumnSet {
	public ColumnDescriptor columns[];

	public ColumnSet(int width) {
		columns = new ColumnDescriptor[width];
	}

	public void dump() {
		System.out.print("Column dump.. ");

		for (int i = 0; i < columns.length; i++) {
			System.out.print("#" + i + " name="
					+ columns[i].name + " natType:"
					+ columns[i].nativeType + ", ");
		}

		System.out.println("End Column dump");
	}

	public void copyNames(ColumnSet cs) throws JSQLException {
		// Stops at the first null in cs; entries of this set must be non-null up to that point.
		for (int i = 0; (i < columns.length) && (cs.columns[i] != null); i++) {
			columns[i].name = cs.columns[i].name;
		}
	}

}
