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
 * Constructs a Datasource using reflection to provide JNDI handling. Note that
 * this class also uses reflection to construct the Datasource object. Means, we
 * gotta reflect twice when retrieving a Datasource object from the JNDI
 * registry.
 */

public class BaseDataSourceObjectFactory implements ObjectFactory {
	public BaseDataSourceObjectFactory() {
	}

	/**
	 * A missing address or null content reads as "". A missing "class" then fails in Class.forName
	 * and surfaces as SQLException.
	 */
	private String getRefAttribute(Reference ref, String attribName) {
		RefAddr a = ref.get(attribName);
		if (a == null) return "";
		String val = (String) a.getContent();
		if (val == null) return "";
		return val;
	}

	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable env)
			throws SQLException {
		Reference ref = (Reference) obj;
		ref.getClassName();
		try {
			String serverClassName = getRefAttribute(ref, "class");
			// Needs a public no-arg constructor. The name comes from the "class" address written
			// by BaseDatasource.getReference.
			Class dsClass = Class.forName(serverClassName);
			Object dsinstance = dsClass.newInstance();
			Enumeration enu = ref.getAll();
			while (enu.hasMoreElements()) {
				// Every address must be a StringRefAddr; any other type aborts the whole lookup
				// with SQLException.
				StringRefAddr refAddr = (StringRefAddr) enu.nextElement();
				String methodName = "set" + refAddr.getType();
				Object content = refAddr.getContent();
				// Addresses with non-string content are skipped.
				if (content instanceof String == false) continue;
				String val = ((String) content).trim();
				int argtype = 0;
				Method met = null;
				// try an int setter first, then a String setter, then a no-arg one
				while (argtype < 3) {
					Class[] args = null;
					if (argtype == 0) {
						args = new Class[] { int.class };
					}
					if (argtype == 1) {
						String sname = "java.lang.String";
						args = new Class[] { Class.forName(sname) };
					}
					try {
						met = dsClass.getMethod(methodName, args);
						Object[] passvalue = { null };
						if (argtype == -1) {
							boolean b = false; // convert bool value
							if (val.charAt(0) == '1') b = true;
							if (val.equals("true")) b = true;
							passvalue[0] = new Boolean(b);
						}
						if (argtype == 0) {
							// A non-numeric value throws NumberFormatException here, which aborts
							// the lookup instead of falling through to the String setter.
							passvalue[0] = new Integer(val);
						}
						if (argtype == 1) {
							passvalue[0] = content;
						}
						met.invoke(dsinstance, argtype == 2 ? new Object[0] : passvalue);
						// The first matching setter wins. If none exists, argtype reaches 3 and
						// the address is ignored.
						break;
					} catch (NoSuchMethodException ex) {
						argtype++;
					}
				}
			}
			return dsinstance;
		} catch (Exception ex) {
			// Only the cause's text is kept.
			throw new SQLException(ex.toString());
		}
	}
}
