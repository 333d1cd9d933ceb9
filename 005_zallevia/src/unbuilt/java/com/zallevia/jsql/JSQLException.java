/*
 * An SQLException that logs itself when built: each constructor writes the message, prefixed by
 * tds.describe() when tds is given, to Log. With printTrace it also prints the stack trace and
 * passes the exception to Log.logException.
 */
package com.zallevia.jsql;

import java.io.Serializable;
import java.sql.SQLException;
import com.zallevia.log.Log;

public class JSQLException extends SQLException implements Serializable {
	public JSQLException(JSQLConnection c, TdsConnectionBase tds, String message, boolean printTrace) {
		super(message);
		String info = "";
		if (tds != null) {
			info = tds.describe();
		}
		// Runs after super, so toString already carries the message.
		Log.log("*** SQLException:" + info + " " + toString() + " " + message);
		if (printTrace) {
			printStackTrace();
			Log.logException(this);
		}
	}

	public JSQLException(JSQLConnection c, TdsConnectionBase tds, String message, String sqlstate, int vendorCode, boolean printTrace) {
		super(message, sqlstate, vendorCode);
		String info = "";
		if (tds != null) {
			info = tds.describe();
		}
		Log.log("*** SQLException:" + info + " " + toString() + " " + message);
		if (printTrace) {
			printStackTrace();
			Log.logException(this);
		}
	}
}
