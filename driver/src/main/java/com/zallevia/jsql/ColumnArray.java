/*
 * Holds a fixed-size array of Column entries, logs each entry's name and type, and copies names in
 * from another array by index.
 */
package com.zallevia.jsql;

/**
 *
 * Holder for an 'array' of columns
 */
public final class ColumnArray
{
    public Column[] columns;

    public ColumnArray(int size)
    {
        columns = new Column[size];
    }

    public void dumpColumns()
    {
        Util.log("Column dump.. ");
        for ( int i=0; i < columns.length; i++ )
        {
            Util.log("#"+i+" name="+columns[i].name+" natType:"+columns[i].dataType+", ");
        }
        Util.log("End Column dump");
    }

    public void copyColumnNames(ColumnArray newColumns)
    {
        for ( int i=0; i < columns.length; i++ )
        {
            // Copying stops at the first null source slot, so later names here stay unchanged.
            if ( newColumns.columns[i] == null )
                break;

            columns[i].name = newColumns.columns[i].name;
        }
    }
}
