package com.zallevia.jsql;

import java.sql.NClob;

/**
 * <CODE>NClob</CODE> implementation backed by a TDS character stream.
 */
public class JSQLNClob extends JSQLClob implements NClob {
	
	/**
	 * Adds no behaviour; all reads go through JSQLClob on the same stream.
	 */
	public JSQLNClob( TdsCharacterInputStream tdsCis )
	{
		super( tdsCis );
	}

}
