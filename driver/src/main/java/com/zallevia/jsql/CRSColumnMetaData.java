/*
 * Holds one column's metadata in package-private fields that CRSRowSetMetaDataImpl reads and
 * writes directly, serialized along with it.
 */
package com.zallevia.jsql;

import java.io.Serializable;

/**
 * Internal class to hold column meta data
 */
public class CRSColumnMetaData implements Serializable
{
String 	columnLabel;
String 	columnName;
boolean searchable;
int 	columnDisplaySize;
String 	catName;
boolean signed;
int 	colType;
String 	colTypeName;
String 	schemaName;
int 	colPrecision;
int 	colScale;
String 	tableName;
boolean autoIncrement;
boolean caseSensitive;
boolean currency;
int 	nullable;
}
