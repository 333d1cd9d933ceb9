/*
 * Rebuilds a data source object from a JNDI Reference. It reads the "class" address, loads that
 * class and checks that it is a data source type, then creates it with its no-argument
 * constructor. For each string-valued address it calls a setter named "set" plus the address type,
 * trying an int, then a String, then a boolean parameter. Any failure reaches the caller as an
 * SQLException carrying the original exception's text.
 */
package com.zallevia.datasource;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.XADataSource;

public class BaseDataSourceObjectFactory implements ObjectFactory {
	public Object getObjectInstance(Object ref, Name name, Context nameCtx, Hashtable environment) throws SQLException {
      Reference reference = (Reference) ref;
      reference.getClassName();
      try
      {
	      String className = getString(reference, "class");
	      // Loads without running static initializers, using this factory's class loader; if no
	      // "class" address exists, the empty name fails to load.
	      Class objClass = Class.forName(className, false, BaseDataSourceObjectFactory.class.getClassLoader());
	      if (!isDataSourceClass(objClass))
	      	throw new SQLException("Class " + className + " is not a data source");
	      Object instance = objClass.newInstance();
	      Enumeration addrs = reference.getAll();
	      while(addrs.hasMoreElements())
	      {
	      	// A non-StringRefAddr address fails this cast, and the outer catch turns that into an
	      	// SQLException.
	      	StringRefAddr addr = (StringRefAddr) addrs.nextElement();
	      	String methodName = "set" + addr.getType();
              Object oValue = addr.getContent();
              if (!(oValue instanceof  String))
                  continue;
              String strValue = (String)oValue;
              strValue = strValue.trim();

	      	// Look for a setter taking an int first, then one taking a String, then one taking a boolean
	      	int i = 0;
	      	while(i < 3)
	      	{
	      		Class[] classParams = null;
	      		if (i == 0) classParams = new Class[]{Integer.TYPE};
	      		if (i == 1) classParams = new Class[]{Class.forName("java.lang.String")};
	      		if (i == 2) classParams = new Class[]{Boolean.TYPE};
	      		try
	      		{
	      			Method method = objClass.getMethod(methodName, classParams);
	      			Object[] objParam = new Object[1];
	      			if (i == 2) {
	      				boolean bVal = false;
		      			// Only a leading "1" or exactly "true" gives true: "10" gives true, "TRUE"
		      			// gives false.
		      			if (strValue.startsWith("1")) bVal = true;
	      				if (strValue.equals("true")) bVal = true;
	      				objParam[0] = bVal;
	      			}
	      			if (i == 0) {
	      				// When an int setter exists, a value such as "abc" throws here and the
	      				// whole call fails; the String setter is not tried.
	      				objParam[0] = new Integer(strValue);
	      			}
	      			if (i == 1) {
	      				// Passes the untrimmed original value, not the trimmed one.
	      				objParam[0] = oValue;
	      			}
	    			method.invoke(instance, objParam);
	    			break;
	      		} catch (NoSuchMethodException ex)
	      		{
	      			// If no setter of any of the three types exists, the address is silently
	      			// skipped.
	      			i++;
	      		}
	      	}
	      }
	      return instance;
      }
      catch(Exception ex)
      {
      	throw new SQLException(ex.toString());
      }
      
    }

    private static boolean isDataSourceClass(Class objClass)
    {
    	return DataSource.class.isAssignableFrom(objClass)
    		|| ConnectionPoolDataSource.class.isAssignableFrom(objClass)
    		|| XADataSource.class.isAssignableFrom(objClass);
    }

    private String getString(Reference reference, String key)
    {
    	RefAddr addr = reference.get(key);
    	if (addr == null) return "";
    	String value = (String)addr.getContent();
    	if (value == null) return "";
    	return value;
    }
}
