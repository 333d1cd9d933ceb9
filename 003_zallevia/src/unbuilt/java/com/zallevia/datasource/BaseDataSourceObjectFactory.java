/*
 * Rebuilds a data source from a naming Reference, such as the one BaseDatasource.getReference
 * writes. The "class" address names the class to instantiate, and each other string address is
 * applied by calling a public setter named "set" plus the address type. An int setter is tried
 * before a String one. Any failure comes back as an SQLException.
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
 * object factory for the base data sources
 */
public class BaseDataSourceObjectFactory implements ObjectFactory {

    /**
     * Returns an empty string when the address is missing or has null content, so callers never
     * get null.
     */
    private String getString(Reference r, String str) {
        String className = null;
        RefAddr ra = r.get(str);
        if (ra == null) {
            return "";
        }
        className = (String) ra.getContent();
        if (className == null) {
            return "";
        }
        return className;
    }

    /**
     * Implementation of ObjectFactory.getObjectInstance() This creates
     * the datasource class named in the reference and sets its
     * properties through the matching setter methods.
     */
    @Override
    public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable<?,?> environment)
            throws SQLException {
        Reference ref = (Reference) obj;
        ref.getClassName();

        try {
            Class c = Class.forName(getString(ref, "class"));
            Object datasource = c.newInstance();

            Enumeration e = ref.getAll();
            while (e.hasMoreElements()) {
                StringRefAddr sr = (StringRefAddr) e.nextElement();
                // Types written by getReference are setter names without "set", so "MaxPoolSize"
                // becomes "setMaxPoolSize".
                String methodName = "set" + sr.getType();

                Object content = sr.getContent();
                if (!(content instanceof String)) {
                    continue;
                }

                String value = ((String) content).trim();

                // The first setter found is invoked and the loop breaks. For type "MaxPoolSize"
                // with value " 25 ", setMaxPoolSize(int) is found and called with 25.
                for (int i = 0; i < 3; i++) {
                    Object[] o = new Object[1];
                    Class[] params = null;
                    if (i == 0) {
                        params = new Class[] { Integer.TYPE };
                    }
                    if (i == 1) {
                        params = new Class[] {Class.forName("java.lang.String")};
                    }

                    try {
                        Method m = c.getMethod(methodName, params);
                        if (i == -1) {
                            boolean b = false;
                            if (value.charAt(0) == '1') {
                                b = true;
                            }
                            if (value.equals("true")) {
                                b = true;
                            }
                            o[0] = new Boolean(b);
                        }
                        if (i == 0) {
                            // A non-numeric value throws NumberFormatException, which the inner
                            // catch does not handle, so the whole call fails.
                            o[0] = new Integer(value);
                        }
                        if (i == 1) {
                            // The String setter gets the untrimmed content, not the trimmed value.
                            o[0] = content;
                        }
                        m.invoke(datasource, o);
                        break; // done, move on to the next property
                    } catch (NoSuchMethodException nsme) {
                        // try the next parameter type
                    }
                }
            }
            return datasource;
        } catch (Exception e) {
            // Reflection, instantiation and parse errors all end up here as an SQLException.
            throw new SQLException(e.toString());
        }
    }
}
