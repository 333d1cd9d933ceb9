/*
 * Builds one column's description from raw fields: name, display and maximum length, scale,
 * writable, nullable and identity taken from bits of p, and a table type chosen by
 * DataTypes.toNativeType. The name-only constructor sets just the name.
 */
package com.zallevia.jsql;

public final class ColumnDescriptor {
	public String name;

	public int displayLength;

	public int nativeType;

	public int nativeCode;

	public int maxLength;

	public int scale;

	public boolean nullable;
	
	/**
	 * Stays 2 only after the name-only constructor; the full constructor always sets 0 or 1.
	 */
	public int writable = 2;

	public boolean isIdentity;

	public ColumnDescriptor(String n, int nt, int dl, int rdl,
			int s, byte id, byte o, byte p, byte ul) {
		name = n;

		displayLength = dl;

		/*
		 * Maximum length of data value stored in this column.
		 */
		if (rdl > 0) {
			maxLength = rdl;
		} else {
			maxLength = dl;
		}

		scale = s;

		nativeCode = nt;

		writable = (((p & 1) > 0) ? 1 : 0);

		// Example: p = 9 has bits 1 and 8 set, so writable is 1 and nullable is false.
		nullable = !((p & 8) > 0);

		isIdentity = false;

		boolean precise = false;

		if ((nativeCode == DataTypes.NATIVE_CHAR) && (id == 2)) {
			precise = true;
		}

		if ((nativeCode == DataTypes.NATIVE_BINARY) && (id == 4)) {
			precise = true;
		}

		if ((nativeCode == DataTypes.NATIVE_INT)
				|| (nativeCode == DataTypes.NATIVE_NUMERIC)
				|| (nativeCode == DataTypes.NATIVE_BIGINT)) {
			// Needs p to be exactly 16, so p = 17 does not mark identity.
			if (p == 16) {
				isIdentity = true;
			}
		}

		nativeType = DataTypes.toNativeType(nt, displayLength,
				precise);
	}

	public ColumnDescriptor(String n) {
		name = n;
	}
}
