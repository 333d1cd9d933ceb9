package com.zallevia.jsql;

final public class Columns {
   public Column column[];

	/**
	 * Slots start null and must be filled before dump or merge.
	 */
	public Columns(int cCol) {
		column=new Column[cCol];
	}

	/** Copies the column names from the given columns, stopping at the
		first missing entry.
	*/
	public void merge(Columns mscols) {
		// mscols must have at least as many slots as this; names overwrite the existing Column
		// objects.
		for (int col=0; col<this.column.length && mscols.column[col]!=null; col++){
			this.column[col].name = mscols.column[col].name;
		}
	}
   public void dump() {
      Util.print("Column dump.. ");
      for (int j=0; j<column.length; j++ )
         Util.println("#"+j+" name="+column[j].name+" natType:"+column[j].dataType+", ");
      Util.println("End Column dump");
   }
}
