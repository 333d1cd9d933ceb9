/*
 * A logical connection tied to a pooled connection: CloneForPooling copies another connection's
 * state and records the pool owner, which close and FatalCommsError then notify.
 */
package com.zallevia.jsql;

import com.zallevia.datasource.BasePooledConnection;

// /**
// @memo A connection created from a pooled connection	
// */
public class JSQLFromPooledConnection extends JSQLConnection {
        BasePooledConnection pooledConnection;

        /**
         * Constructor for class
         * 
         * @param driverLog Our driver
         */
        public JSQLFromPooledConnection(DriverLog driverLog) {
        }

        public void CloneForPooling(BasePooledConnection jp, JSQLConnection inConn) {
                clone(inConn);
                pooledConnection = jp;
        }
        /**
         * Requires CloneForPooling first, otherwise pooledConnection is null and the notify call
         * throws NullPointerException.
         */
        public void close() throws JSQLException {
                super.close();
                pooledConnection.notifyEvent(null);
        }

        public void FatalCommsError(Exception e) {
                pooledConnection.notifyEvent(new JSQLException(this, e.toString(), true));
        }

}
