package com.zallevia.jsql;

import com.zallevia.datasource.BaseDatasource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;

import javax.sql.DataSource;

/**
 * Concrete implementation of a J2EE data source
 * 
 * <P>
 * <p>
 * This class also implements the new Datasource interface introduced to support
 * the new getConnection and other methods added to the DataSource interface.
 */

public class JSQLDataSource
  extends BaseDatasource
  implements DataSource {

    /**
     *  Creates a new instance of <code>JSQLDatasource</code>.
     *
     */
    public JSQLDataSource() {
        // The second argument passes the connection class name to the base data source.
        super(JSQLDataSource.class.getName(), JSQLConnection.class.getName());
    }
    
    /**
     * Package-private, so subclasses such as the pooling data source can supply their own logging
     * name.
     */
    JSQLDataSource(String className) {
        super(className, JSQLConnection.class.getName());
    }
    
    @Override
    public Connection getConnection (String username, String password)
        throws SQLException {
        // The entry is logged only at FINER, and the password is replaced by asterisks.
        if (logger.isLoggable(Level.FINER))
            logger.entering(loggingClassName, "getConnection",new Object[]{username,"******"});

        Connection retVal =  getDBConnection(username,password,null);
        logger.exiting(loggingClassName, "getConnection",retVal);

        return retVal;
    }

    @Override
    public Connection getConnection ()
        throws SQLException {
        logger.entering(loggingClassName, "getConnection");
        Connection retVal =  getDBConnection(null);
        logger.exiting(loggingClassName, "getConnection", retVal);
        return retVal;
    }

    //--------------------------JDBC 4.0------------------------------

    /**
     * Returns this object cast to the given interface.
     * @return this object as an instance of the given interface.
     * @param iface A Class defining an interface that the result must implement.
     * @throws java.sql.SQLException If this object does not implement the interface
     */
    
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        logger.entering(loggingClassName, "unwrap", iface);
        T result;
        
        try {
            // Only this object itself can be returned, since it wraps nothing. A failed cast is
            // rethrown as JSQLException.
            result = iface.cast(this);
        }
        catch(ClassCastException e) {
            throw new JSQLException(e);
        }
        logger.exiting(loggingClassName, "unwrap",result);
        return result;
    }

    /**
     * Returns true if this either implements the interface argument or is directly or indirectly a wrapper
     * for an object that does. Returns false otherwise. If this implements the interface then return true,
     * else if this is a wrapper then return the result of recursively calling isWrapperFor on the wrapped
     * object. If this does not implement the interface and is not a wrapper, return false.
     * This method should be implemented as a low-cost operation compared to unwrap so that
     * callers can use this method to avoid expensive unwrap calls that may fail.
     * If this method returns true then calling unwrap with the same argument should succeed.
     * @param iface a Class defining an interface.
     * @return true if this implements the interface or directly or indirectly wraps an object
     * that does.
     * @throws java.sql.SQLException if an error occurs while determining whether this is a wrapper
     * for an object with the given interface.
     */
    @Override
    public boolean isWrapperFor(Class iface) throws SQLException {
        logger.entering(loggingClassName, "isWrapperFor",iface);
        boolean result;
        
        // This is true only when this object implements the interface, the same test unwrap uses.
        // So unwrap succeeds whenever this returns true.
        result = iface.isInstance(this);
        logger.exiting(loggingClassName, "isWrapperFor",result);
        
        return result;
    }
}
