/*
 * Groups string fields that the constructor sets to empty text, plus driverName, which is set
 * empty where it is declared, so no string field starts out null. The class has no behavior beyond
 * these starting values.
 */
package com.zallevia.jsql;

/**
 *  Holds named string parameters; all of them start as empty strings.
 */
class ParamStrings {

	ParamStrings() {
		password = "";
		user = "";
		holdability = "";
		url = "";
		resultType = "";
		scope = "";
		concurrency = "";
		procedureName = "";
		filterPattern = "";
		indexName = "";
		keyName = "";
		comment = "";
		defaultValue = "";
		isNullable = "";
		dataType = "";
		remarks = "";
		typeName = "";
		columnName = "";
		tableName = "";
		schemaName = "";
		catalogName = "";
		text = "";
		value = "";
		label = "";
		encoding = "";
		charsetName = "";
		dbName = "";
	}


	public String catalogName;
	public String schemaName;
	public String tableName;
	public String columnName;
	public String typeName;
	public String remarks;
	public String dataType;
	public String isNullable;
	public String defaultValue;
	public String comment;
	public String keyName;
	public String indexName;
	public String filterPattern;
	public String procedureName;
	public String scope;
	public String resultType;
	public String concurrency;
	public String holdability;
	public String url;
	public String user;
	public String password;
	public String driverName = "";
	public String dbName;
	public String charsetName;
	public String encoding;
	public String label;
	public String value;
	public String text;

	/**
	 * The constructor does not set it, so it starts false.
	 */
	public boolean enabled;
}
