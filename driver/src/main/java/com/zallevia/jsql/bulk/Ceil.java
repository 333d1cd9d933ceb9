/*
 * Holds one column value of a bulk insert row: its text with one pair of enclosing quotes removed,
 * the column metadata it belongs to, whether it is null, and, for prepared rows, a Parameter that
 * carries the value.
 */
package com.zallevia.jsql.bulk;

import com.zallevia.jsql.JSQLException;
import com.zallevia.jsql.Parameter;
import com.zallevia.jsql.tokenstream.ColumnData;

public class Ceil {

    private final String value;
    private final Parameter colParameter;
    private final ColumnData columnData;
    private final boolean isNull;
    private final boolean prepared;

    public Ceil(ColumnData columnData, String value) {
        this.columnData = columnData;
        this.value = trimValue(value);
        this.colParameter = null;
        // The null test uses the raw text, so a bare null is SQL null, while a quoted 'null' is
        // not null and keeps the text null.
        this.isNull = value == null || "null".equalsIgnoreCase(value);
        this.prepared = false;
    }

    public Ceil(ColumnData columnData, String value, Parameter colParameter) throws JSQLException {
        this.columnData = columnData;
        this.value = trimValue(value);
        if(colParameter != null) {
            // A bound parameter that was never set is reported as an invalid binding.
            if(colParameter.nType == Parameter.PARAM_NOT_SET) {
                JSQLException.makeFromDriverError("Invalid parameter binding(s).");
            }
            this.colParameter = colParameter;
        } else {
            // A literal value inside a prepared row gets its own Parameter carrying the unquoted
            // text. A Java null or a bare null marks it null, as on the literal path.
            this.colParameter = new Parameter();
            this.colParameter.nType = -15;
            this.colParameter.bNull = value == null || "null".equalsIgnoreCase(value);
            this.colParameter.strValue = trimValue(value);
        }
        // On the prepared path, nullness comes from the Parameter, whether it was bound or built
        // here.
        this.isNull = this.colParameter.bNull;
        this.prepared = true;
    }

    public String getValue() {
        return value;
    }

    public Parameter getColParameter() {
        return colParameter;
    }

    public ColumnData getColumnData() {
        return columnData;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isNull() {
        return isNull;
    }

    /**
     * Strips one pair of matching double or single quotes, or an N'...' prefix and suffix: 'abc'
     * and N'abc' both give abc; unquoted text is returned as is.
     */
    private String trimValue(String value) {
        if(value == null) {
            return value;
        }
        if(value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'")) {
            return value.substring(1, value.length() - 1);
        }
        if(value.startsWith("N'") && value.endsWith("'")) {
            return value.substring(2, value.length() - 1);
        }
        return value;
    }
}
