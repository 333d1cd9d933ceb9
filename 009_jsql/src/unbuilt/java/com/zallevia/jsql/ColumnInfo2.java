/*
 * Holds one column's name, label, type name and precision, and initialized turns true only when
 * the four-argument constructor has run.
 */
package com.zallevia.jsql;

class ColumnInfo2 {
	public String name;
	public String label;
	public String  typeName;
	public int precision;
	
	public ColumnInfo2(
		String name, 
		String label, 
		String typeName, 
		int precision) {
		super();
		this.name = name;
		this.label = label;
		this.typeName = typeName;
		this.precision = precision;
		initialized=true;
	}
	public boolean initialized=false;
}
