/*
 * Rebuilds a data source from a JNDI Reference, such as the one BaseDatasource.getReference
 * writes: the "class" address names the class to instantiate, and each string address is applied
 * through a public method named "set" plus the address type. Any failure while loading the class,
 * converting a value or invoking a setter ends as an SQLException carrying the cause's text.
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

/**
 *  Factory for getting a data source
 */

public class BaseDataSourceObjectFactory implements ObjectFactory
{
	@Override
	public Object getObjectInstance(Object ref, Name name, Context ctx, Hashtable env)
		throws SQLException
	{
		Reference r = (Reference)ref;
		r.getClassName();

		try
		{
			// A missing "class" address gives an empty name, so Class.forName fails and the lookup
			// ends in an SQLException.
			String sClassName = getString(r, "class");

			Class objClass = Class.forName(sClassName);
			Object obj = objClass.newInstance();

			Enumeration e = r.getAll();
			while (e.hasMoreElements())
			{
				StringRefAddr addr = (StringRefAddr)e.nextElement();
				// For example, type "PortNumber" with content " 5000 " calls setPortNumber(int)
				// with 5000.
				String methodName = "set" + addr.getType();
				Object oValue = addr.getContent();

				if (!(oValue instanceof String))
					continue;

				String strValue = (String)oValue;
				strValue = strValue.trim();
				Method m = null;
				// try an int setter first, then a String setter
				for (int i = 0; i < 3; i++)
				{
					Class[] classParams = null;

					if (i == 0)
						classParams = new Class[]{int.class};
					if (i == 1)
						classParams = new Class[]{Class.forName("java.lang.String")};

					try
					{
						m = objClass.getMethod(methodName, classParams);
						Object[] objParam = new Object[1];
						if (i == -1)
						{
							boolean bVal = false;
							if (strValue.charAt(0) == '1')
								bVal = true;
							if (strValue.equals("true"))
								bVal = true;
							objParam[0] = bVal;
						}
						// A non-numeric value for an int setter throws NumberFormatException,
						// which the inner catch does not take, so the whole lookup fails rather
						// than trying the String setter.
						if (i == 0)
							objParam[0] = new Integer(strValue);
						// The String setter receives the untrimmed content.
						if (i == 1)
							objParam[0] = oValue;

						// When i is 2 no parameter types were given, so a no-argument method is
						// called and the value is dropped.
						m.invoke(obj, i == 2 ? new Object[0] : objParam);
						break;
					}
					catch (NoSuchMethodException e1)
					{
					}
				}
			}
			return obj;
		}
		catch (Exception e)
		{
			throw new SQLException(e.toString());
		}
	}

	private String getString(Reference reference, String key)
	{
		RefAddr ra = reference.get(key);
		if (ra == null)
			return "";

		String value = (String)ra.getContent();

		if (value == null)
			return "";
		else
			return value;
	}
}
