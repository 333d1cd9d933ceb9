/*
 * Holds plain public fields, with a reset that restores the default field-size limit and clears
 * value and flag.
 */
package com.zallevia.jsql;

public class SessionState implements Cloneable
{
    public static final int DEFAULT_MAX_FIELD_SIZE = 999;
    public java.lang.Object value = null;
    public int maxFieldSize = DEFAULT_MAX_FIELD_SIZE;
    public boolean flag;
    public int count;

    /**
     * count keeps its current value across reset.
     */
    public void reset() {
        maxFieldSize = DEFAULT_MAX_FIELD_SIZE;
        value = null;
        flag = false;
    }
}
