/*
 * JNDI object factory that rebuilds a data source from a Reference. It picks the concrete class
 * from the reference's class name, then copies each named string address onto it, converting
 * numbers with stringToInt and flags with stringToBoolean. An absent or null address becomes an
 * empty string, so a missing numeric property ends up as 0 and a missing flag as false.
 */
package com.zallevia.jsql;

import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class JSQLDataSourceObjectFactory implements ObjectFactory {
	/**
	 * Returns an empty string both when the address is absent and when its content is null; only
	 * the null-content case prints a message.
	 */
	private String getReferenceString(Reference ref, String name) {
		RefAddr addr = ref.get(name);
		if (addr == null)
			return "";
		String text = (String) addr.getContent();
		if (text == null) {
			System.out.println("Null reference property:" + name);
			return "";
		}
		return text;
	}

	public Object getObjectInstance(Object obj, Name name, Context context,
			Hashtable environment) throws Exception {
		// The cast assumes obj is a Reference, and the class name must equal one of the three
		// exact strings below, otherwise a SQLException is thrown.
		Reference reference = (Reference) obj;
		String refType = reference.getClassName();
		JSQLDataSource ds = null;
		if (refType.equals("com.zallevia.jsql.JSQLDataSource"))
			ds = new JSQLDataSource();
		if (refType.equals("com.zallevia.jsql.JSQLConnectionPoolDataSource"))
			ds = new JSQLConnectionPoolDataSource();
		if (refType.equals("com.zallevia.jsql.JSQLXADataSource"))
			ds = new JSQLXADataSource();
		if (ds == null)
			throw new SQLException("Cannot instance object for type:"
					+ refType);
		// Read the data source properties from the reference object and store
		// them on the data source
		ds.setUser(getReferenceString(reference, "user"));
		ds.setPassword(getReferenceString(reference, "password"));
		ds.setPortNumber(stringToInt(getReferenceString(reference, "portNumber")));
		ds.setDatabaseName(getReferenceString(reference, "databaseName"));
		ds.setServerName(getReferenceString(reference, "serverName"));
		ds.setLogfile(getReferenceString(reference, "logfile"));
		ds.setCodepage(getReferenceString(reference, "codepage"));
		ds.setDisableStatementPooling(getReferenceString(reference,
				"disableStatementPooling"));
		ds.setSqlVersion(getReferenceString(reference, "sqlVersion"));
		ds.setURL(getReferenceString(reference, "uRL"));
		ds.setLoginTimeout(stringToInt(getReferenceString(reference,
				"loginTimeout")));
		// These pool setters are called through the JSQLDataSource type, so a plain JSQLDataSource
		// also receives the pool properties.
		ds.setInitialPoolSize2(stringToInt(getReferenceString(reference,
				"initialPoolSize")));
		ds.setMinPoolSize2(stringToInt(getReferenceString(reference,
				"minPoolSize")));
		ds.setMaxPoolSize2(stringToInt(getReferenceString(reference,
				"maxPoolSize")));
		ds.setMaxIdleTime2(stringToInt(getReferenceString(reference,
				"maxIdleTime")));
		ds.setPropertyCycle2(stringToInt(getReferenceString(reference,
				"propertyCycle")));
		ds.setManagementCycleTime2(stringToInt(getReferenceString(reference,
				"managementCycleTime")));
		ds.setDtcEnabled(stringToBoolean(getReferenceString(reference, "dtcEnabled")));
		ds.setDtcLoggingEnabled(stringToBoolean(getReferenceString(reference, "dtcLoggingEnabled")));
		return ds;
	}

	/**
	 * Empty or non-numeric text throws NumberFormatException, which is caught to give 0; for
	 * example "30" gives 30 and "abc" gives 0.
	 */
	public int stringToInt(String text) {
		if (text == null)
			return 0;
		try {
			Integer i = new Integer(text);
			return i;
		} catch (NumberFormatException nf) {
		}
		return 0;
	}

	/**
	 * Only the first character is checked: "1" or "10" gives true, while "true" gives false.
	 */
	public boolean stringToBoolean(String text) {
		if (text == null || text.length() == 0)
			return false;
		if (text.charAt(0) == '1')
			return true;
		else
			return false;
	}
}
