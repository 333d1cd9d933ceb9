/*
 * Wraps the array of ColumnMeta entries for a result. Entries start as null and are filled in by
 * callers, and copyNamesFrom overwrites names in place, index by index.
 */
package com.zallevia.jsql;

public class ColumnSet
{    
    public ColumnMeta[] columns;
    
    public ColumnSet(int size)
    {
        columns=new ColumnMeta[size];
    }
    
    public void dump()
    {
        System.out.print("Column dump.. ");
        for (int t=0; t<columns.length; t++)
        {
            System.out.print
            (
            "#"+t+
            " name="+columns[t].name+
            " natType:"+columns[t].jdbcType+
            ", "
            );
        }
        System.out.println("End Column dump");
    }
    
    public void copyNamesFrom(ColumnSet source) throws JSQLException
    {
        int t=0;
        // copy only as far as the source has columns
        while (t<columns.length && source.columns[t]!=null)
            columns[t].name=source.columns[t++].name;    
    }
}
