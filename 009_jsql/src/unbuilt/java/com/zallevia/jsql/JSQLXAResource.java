/*
 * Maps XA calls onto one JSQLConnection's local transaction: commit and rollback go straight to
 * the connection, with any SQLException rethrown as an XAException, while start, end and forget do
 * nothing and prepare always answers XA_OK.
 */
package com.zallevia.jsql;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * XA Resource manager
 */
public class JSQLXAResource implements XAResource {
	JSQLConnection connection;
	private int timeout;

	public JSQLXAResource(JSQLConnection c) {
		connection = c;		
	}

	/**
	 * Joins each signed byte of the global id as decimal text with no separator, so bytes {1, 23}
	 * and {12, 3} both give "123".
	 */
	private String describeXid(Xid id){
		byte[] gbl = id.getGlobalTransactionId();
		String str = "";
		for (int i = 0; i < gbl.length; i++) {
			str += gbl[i];
		}
		return "Xid gblId:"+str+" str:"+id.toString();
	}

	public void start(Xid id, int flags) throws XAException {
	}

	public void end(Xid id, int flags) throws XAException {
	}

	public int prepare(Xid id) throws XAException {
		return XA_OK;
	}

	public void commit(Xid id, boolean onePhase) throws XAException {
		try {
			connection.commit();
		} catch (SQLException e) {
			throw new XAException(e.toString());
		}
	}

	public void rollback(Xid id) throws XAException {
		try {
			connection.rollback();
		} catch (SQLException e) {
			throw new XAException(e.toString());
		}
	}

	public void forget(Xid id) throws XAException {
	}

	/**
	 * Only this same instance counts as the same resource manager.
	 */
	public boolean isSameRM(XAResource id) throws XAException {
		return id==this;
	}

	public Xid[] recover(int i) throws XAException {
		return null;
	}

	/**
	 * The value is only stored for the getter and is always accepted.
	 */
	public boolean setTransactionTimeout(int timeout)
		throws XAException {
		this.timeout = timeout;
		return true;
		}

	public int getTransactionTimeout() throws XAException {
		return timeout;
	}


}
