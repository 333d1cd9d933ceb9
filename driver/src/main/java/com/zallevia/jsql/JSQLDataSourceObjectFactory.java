package com.zallevia.jsql;

import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;

// /**
// @memo Factory, serialized and instance creation for data sources	
// */
public class JSQLDataSourceObjectFactory implements javax.naming.spi.ObjectFactory {


        /**
         * A missing entry, a null or an empty content all become null, which the data source
         * setters ignore, so the property keeps its default (an empty codepage is no charset).
         * Content that is not a String throws ClassCastException.
         */
        private String getReferenceString(Reference ref, String id) {
                RefAddr ra = ref.get(id);
                if (ra == null){
                        return null;
                }
                String value = (String) ra.getContent();
                if (value == null) {
                        System.out.println("Null reference property:"+id);
                        return null;
                }
                return value.length() == 0 ? null : value;
        }
        /**
         * Factory for all serialization and object instancing
         * Naming and directory services use this method to create a JSQLDataSource,
         * JSQLConnectionPoolDataSource or JSQLXADataSource.
         * @param refObj The serialized or referenced object
         * @param name The name of the object
         * @param ctx A Context object
         * @param env The environment for the factory
         * @return The new object
	* @throws Exception
         */
        public Object getObjectInstance(Object refObj,
                        Name name,
                        Context ctx,
                        Hashtable env)
                        throws Exception {

                Reference ref = (Reference)refObj;
                String className = ref.getClassName();
                JSQLDataSource ds = null;

                // The class name must match exactly; any other name ends in the SQLException
                // below.
                if (className.equals("com.zallevia.jsql.JSQLDataSource")) {
                        ds = new JSQLDataSource();
                }
                if (className.equals("com.zallevia.jsql.JSQLConnectionPoolDataSource")) {
                        ds = new JSQLConnectionPoolDataSource();
                }
                if (className.equals("com.zallevia.jsql.JSQLXADataSource")) {
                        ds = new JSQLXADataSource();
                }

                if (ds == null) {
                        throw new SQLException("Cannot instance object for type:" + className);
                }

                ds.setUser(getReferenceString(ref, "user"));
                ds.setPassword(getReferenceString(ref, "password"));
                // Missing or non-numeric text gives port 0, not the 1433 default.
                ds.setPortNumber(stringToInt(getReferenceString(ref, "portNumber")));
                ds.setDatabaseName(getReferenceString(ref, "databaseName"));
                ds.setServerName(getReferenceString(ref, "serverName"));
                ds.setLogfile(getReferenceString(ref, "logfile"));
                ds.setCodepage(getReferenceString(ref, "codepage"));
                ds.setSqlVersion(getReferenceString(ref, "sqlVersion"));
                ds.setURL(getReferenceString(ref, "uRL"));
                ds.setLoginTimeout(stringToInt(getReferenceString(ref, "loginTimeout")));
                return ds;
        }

	/**
	 * Converts a String which might be of unknown format to an integer.
         * @param val String to be converted to an integer.
         * @return integer value of the String.
	 */
	public int stringToInt(String val){
		// Examples: "1433" gives 1433, while "", "abc" and "99999999999" (out of int range) all
		// give 0.
		if (val == null) {
			return 0;
		}
		int value = 0;
		try {
			Integer intValue = new Integer(val);
			value = intValue.intValue();
		} catch (NumberFormatException nfe){
			value = 0;
		}
		return value;
	}
}
