package com.zallevia.jsql;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Internal class designed to save the original version of data object
 */
abstract class CRSBaseRow implements Serializable,Cloneable {
    /**
     * origVals holds the row's original values. getOrigRow returns this array itself, not a copy.
     */
    protected Object[] origVals;
    protected abstract void setColumnObject(int index, Object CRSSerialObject) throws SQLException;
    protected abstract Object getColumnObject(int index) throws SQLException;
    protected Object[] getOrigRow() {
        return origVals;
    }
}
