/*
 * Groups connection options as package-private fields with no logic; unset fields keep Java
 * defaults: null, false or 0.
 */
package com.zallevia.jsql;

import java.io.Serializable;

public class ConnectionSettings implements Serializable {
	String host;
	String user;
	String language;
	String password;
	String charset;
	boolean autoCommit;
	boolean readOnly;
	boolean encrypt;
	boolean debug;
	boolean trace;
	String url;
	int port;
	int timeout;
	int level;
	int fetchSize;
	int batchSize;
}
