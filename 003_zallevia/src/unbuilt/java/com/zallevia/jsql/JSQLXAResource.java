package com.zallevia.jsql;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;
import java.util.Vector;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class JSQLXAResource
  implements XAResource
  {
    private JSQLConnection con;
    private int nTimeout;

   /*
    * Operation codes for DTC_XA_Interface; each one selects
    * the matching xp_jsql_xa_* procedure.
    */
    private static final int XA_START 	= 0;
    private static final int XA_END 	= 1;
    private static final int XA_PREPARE = 2;
    private static final int XA_COMMIT 	= 3;
    private static final int XA_ROLLBACK= 4;
    private static final int XA_FORGET 	= 5;
    private static final int XA_RECOVER = 6;

    private JSQLConnection controlConnection;  
    /**
     * Static, so every instance in the JVM shares one lock and all DTC procedure calls run one at
     * a time.
     */
    private static Integer dllCallLock = new Integer(0);
    /**
     * Static, so xp_jsql_xa_init runs only for the first control connection opened in the JVM;
     * later ones skip it.
     */
    private static boolean initDone = false;
    private boolean dtcEnabled;
    private boolean dtcLoggingEnabled;
    private boolean bIsSQL7;
    private String sResourceManagerId;


    private int enlistedTransactionCount;

    public JSQLXAResource(JSQLConnection c, boolean dtcEnabled, boolean dtcLoggingEnabled)
    {
	con = c;
	this.dtcEnabled = dtcEnabled;
	this.dtcLoggingEnabled = dtcLoggingEnabled;
        // The resource manager id is serverName.databaseName.portNumber, for example
        // "srv.sales.1433". Null properties give "".
        Properties p = c.activeConnectionProperties;
	if (p == null)
		sResourceManagerId = ""; 
	else
		sResourceManagerId = 
		p.getProperty("serverName") + "." +
		p.getProperty("databaseName") + "."+
		p.getProperty("portNumber");
    }

    /**
     * The short form prints the first and last six bytes of the global id. It needs at least six
     * bytes or the indexing throws.
     */
    private String xidDisplay(Xid xid, boolean full)
    {
	byte b[] = xid.getGlobalTransactionId();
	String s = "";
	if (full)
	{
	  s = "Full:";
	  for (int i=0; i < b.length; i++)
		s += ""+i+"="+b[i]+" ";
        }
	else
	{
	  for (int i=0; i < 6; i++)
	     s += b[i];
	  s += " .. ";
	  for (int i=0; i < 6; i++)
	     s += b[b.length - i-1];
        }
	return("Xid gblId:"+ s);
    }

    /**
     * Out parameters 1 and 2 are status and error text. Parameter 3 is a ten-byte block in which
     * only byte 0, the trace flag, is set.
     */
    // Close the control connection, if one was opened; the XA connection calls this as it closes
    void closeControlConnection() throws SQLException
    {
	if (controlConnection != null)
	{
	  controlConnection.close();
	  controlConnection = null;
	}
    }

    private void initControlConnection(Connection con)
	throws SQLException
    { 
	CallableStatement cs1 = null;
	CallableStatement cs2 = null;

	cs1 = controlConnection.prepareCall("{call master..xp_jsql_xa_init(?, ?, ?)}");
	try
	{
	cs1.registerOutParameter(1, Types.INTEGER);
	cs1.registerOutParameter(2, Types.CHAR); 
	// byte[0]: trace flag (in)
	byte params[] = new byte[10];
	if (dtcLoggingEnabled)
		params[0] = 1;
        cs1.setBytes(3, params);
	cs1.execute();
	}
	finally
	{
	  cs1.close();
	}
    }

    private void showXID(byte[] gid, byte[] bid)
    {
	   Util.print("gid: "); 
           for (int i=0; i < gid.length; i++)
	        Util.print(gid[i]+", ");
           Util.print("\nbid: "); 
           for (int i=0; i < bid.length; i++)
	        Util.print(bid[i]+", ");
	   Util.println("");
    }

    /**
     * Sums signed byte values, for example {1, -2, 5} gives 4. A null array gives 0.
     */
    private final int hash(byte b[])
      throws SQLException
    {
	if (b == null)
		return(0);
        int l = b.length;
	int res = 0;
        for (int i =0; i < l; i++)
	   res += (int) b[i];
	return res;
    }

    /**
     * Every call uses parameter 1 for the integer status and parameter 2 for the error text. Any
     * SQLException is held in e and thrown after the lock work ends.
     */
    private final XAReturnValue DTC_XA_Interface(int nType,  Xid xid, int xaFlags)
      throws SQLException
      {
	XAReturnValue returnStatus;
	synchronized(dllCallLock)
	{
           byte gid[] = null;
           byte bid[] = null;
	   if (xid != null) 
  	   {
              gid = xid.getGlobalTransactionId();
              bid = xid.getBranchQualifier();
	   }

	   SQLException e = null;
	   String sContext = "DTC_XA_";

	   // JDBC parameter indexes start at 1, so n++ keeps each binding in the order of the
	   // procedure's signature.
	   int n = 1;

	   int nStatus = 0;
	   returnStatus = new XAReturnValue();
	   CallableStatement cs = null;
           try
	   {	
     	      cs = null;

	      // The control connection is opened on first use with the same properties as con and then
	      // reused for all later calls.
	      if(controlConnection == null)
	      {
	        try
	        {
		  controlConnection = new JSQLConnection();
                  controlConnection.connect(
			con.activeConnectionProperties, null);
		  // Detect a SQL Server 7 server from the product version
    		  DatabaseMetaData md = controlConnection.getMetaData();
		  String sVersion = md.getDatabaseProductVersion();
		  bIsSQL7 = false;
		  // A version such as "7.00.1063" marks SQL Server 7, while "8.00.194" does not. This flag
		  // decides when the connection is unenlisted.
		  if (sVersion != null && sVersion.length() > 0)
			bIsSQL7 = (sVersion.charAt(0)=='7');  
		}
	        catch (SQLException e1)
		{
		   controlConnection = null;
		   throw new SQLException("Failed to create XA control connection:"+
			e1);
		}
  
		if (!initDone)
       	      {
		 initControlConnection(controlConnection);
		 initDone = true;
	      }	
	    }

		
	    switch(nType)
	    {
		case XA_START:
			sContext += "START:";
			cs = controlConnection.prepareCall(
				"{call master..xp_jsql_xa_start(?, ?, ?, ?, ?, ?)}");
			cs.registerOutParameter(n++, Types.INTEGER);
			cs.registerOutParameter(n++, Types.CHAR);
			cs.setBytes(n++, gid);
			cs.setBytes(n++, bid);
			cs.setInt(n++, xaFlags);
			// Parameter 6 returns the transaction cookie, which is read after execute.
			cs.registerOutParameter(n++, Types.BINARY); 
			break;

		case XA_END:
			sContext += "END:";
			cs = controlConnection.prepareCall(
				"{call master..xp_jsql_xa_end(?, ?, ?, ?, ?)}");
			cs.registerOutParameter(n++, Types.INTEGER);
			cs.registerOutParameter(n++, Types.CHAR);
			cs.setBytes(n++, gid);
			cs.setBytes(n++, bid);
			cs.setInt(n++, xaFlags);
			break;

		case XA_PREPARE:
			sContext += "PREPARE:";
			cs = controlConnection.prepareCall(
				"{call master..xp_jsql_xa_prepare(?, ?, ?, ?)}");
			cs.registerOutParameter(n++, Types.INTEGER);
			cs.registerOutParameter(n++, Types.CHAR);
			cs.setBytes(n++, gid);
			cs.setBytes(n++, bid);
			break;

		case XA_COMMIT:
			sContext += "COMMIT:";
			cs = controlConnection.prepareCall(
				"{call master..xp_jsql_xa_commit(?, ?, ?, ?)}");
			cs.registerOutParameter(n++, Types.INTEGER);
			cs.registerOutParameter(n++, Types.CHAR);
			cs.setBytes(n++, gid);
			cs.setBytes(n++, bid);
			break;

		case XA_ROLLBACK:
			sContext += "ROLLBACK:";
			cs = controlConnection.prepareCall(
				"{call master..xp_jsql_xa_rollback(?, ?, ?, ?)}");
			cs.registerOutParameter(n++, Types.INTEGER);
			cs.registerOutParameter(n++, Types.CHAR);
			cs.setBytes(n++, gid);
			cs.setBytes(n++, bid);
			break;

		case XA_FORGET:
			sContext += "FORGET:";
			cs = controlConnection.prepareCall(
				"{call master..xp_jsql_xa_forget(?, ?, ?, ?)}");
			cs.registerOutParameter(n++, Types.INTEGER);
			cs.registerOutParameter(n++, Types.CHAR);
			cs.setBytes(n++, gid);
			cs.setBytes(n++, bid);
			break;

		case XA_RECOVER:
			sContext += "RECOVER:";
			cs = controlConnection.prepareCall(
				"{call master..xp_jsql_xa_recover(?, ?, ?, ?)}");
			cs.registerOutParameter(n++, Types.INTEGER);
			cs.registerOutParameter(n++, Types.CHAR);
			// Recover sends only the scan flags. Parameter 4 returns every prepared XID packed
			// into one byte array.
			cs.setInt(n++, xaFlags); 
			cs.registerOutParameter(n++, Types.BINARY); 
			break;

	    }

	    cs.execute();
	    nStatus = cs.getInt(1);
	    String sErr = cs.getString(2);
	    // An error text longer than one character means failure. An empty or one-character text
	    // means success.
	    if (sErr.length() > 1)
	    {
		 e = new SQLException(sContext + 
		  "Status:"+nStatus+
		  " msg:"+sErr);
	    }
	    else
	    {
		   // success
		   if (nType == XA_START)
		   {
			byte[] transactionCookie = cs.getBytes(6);
			if (transactionCookie == null)
			{
			   e = new SQLException(sContext + "No transaction cookie returned");
			}
			else
			{
			  try
	    		  {
				con.JTAEnlistConnection(transactionCookie);
				// Counts successful enlistments. Unenlisting below decrements it.
				enlistedTransactionCount++;
		          } 
	    		  catch (SQLException e1)
			  {
			   e = new SQLException("Failed to enlist:" + 
				e1.getMessage());
			  }
			}
		   }

	    	   if (((nType == XA_COMMIT || nType == XA_ROLLBACK) && bIsSQL7)  ||
		       (nType == XA_END && !bIsSQL7))
		   {
		  	// Unenlist by hand: after commit or rollback on SQL 7, after end otherwise
		      try
		      { 
			con.JTAUnenlistConnection();
			enlistedTransactionCount--;
		      }
		      catch (SQLException e1)
		      {
      			e = new SQLException("Failed to unenlist:" + 
					e1.getMessage());
		      }
		  }

		  if (nType == XA_RECOVER)
		  {
		     try
		     {		
			returnStatus.bData = cs.getBytes(4);
		      }
	    	      catch (SQLException e1)
		      {
		  	   e = new SQLException("Failed to read recovery XIDs:" + 
			      e1.getMessage());
		      }
		   }
            }
          }
          catch (SQLException e1)
          { 
	      // Only the message survives. The SQLState and the original cause are dropped.
	      e = new SQLException(e1.getMessage());
          }              
	  if (cs != null)
	  {
	    try
	    {
	      cs.close();
	    }
	    catch (SQLException e2)
	    {
	    }
	  }
	  if (e != null)
		throw e;
          // The status is stored only when no exception was raised.
          returnStatus.nStatus = nStatus;
        }
  	
	return returnStatus;
    }
    /**
    * Associates a transaction with the resource.
    *
    * @param xid A global transaction identifier to be associated
    *             with the resource
    */
    @Override
    public void start(Xid xid, int flags) throws XAException
    {
      try
      {	
	// Without DTC, only TMNOFLAGS opens a transaction. Join and resume flags do nothing.
	if (dtcEnabled)
		DTC_XA_Interface(XA_START, xid, flags);	
	else
	{ 
		// Begin an explicit transaction on the connection
		if (flags == XAResource.TMNOFLAGS)	
	         con.sendStartTran("XAResource.start");
	}
      }
      catch (SQLException e)
      {
	 throw new XAException(e.toString());
      }
    }

    /**
    * Ends the work performed on behalf of a transaction represented
    * by the xid object.
    *
    * @param xid A global transaction identifier that must match
    *             the transaction branch associated with the
    *		   resource in a start call.
    */
    @Override
    public void	end( Xid xid, int flags )
      throws XAException
    {
      try
      {	
	// Without DTC, end does nothing.
	if (dtcEnabled)
	  DTC_XA_Interface(XA_END, xid, flags);	
      }
      catch (SQLException e)
      {
	 throw new XAException(e.toString());
      }
    }

    /**
    * Asks resource to prepare for commit of work done on behalf of
    * a transaction.
    *
    * @param xid A global transaction identifier.
    * @return the status returned by the prepare call
    */
    @Override
     public int
    prepare( Xid xid )
      throws XAException
    {
      // Without DTC, prepare always reports XA_OK.
      int nStatus = XA_OK;
      try
      {	
	if (dtcEnabled)
	{
	  XAReturnValue r = DTC_XA_Interface(XA_PREPARE, xid, 0);
	  nStatus = r.nStatus;
	}
      }
      catch (SQLException e)
      {
	 throw new XAException(e.toString());
      }
      return nStatus;
    }


    /**
    * Tell resource manager to commit work done on behalf of a
    * transaction branch 
    *
    * @param xid A global transaction identifier
    * @param onePhase If true, resource manager should use
    *				one-phase commit
    */
    @Override
    public void commit( Xid xid, boolean onePhase )
      throws XAException
    {
      try
      {
	if (dtcEnabled)
	{
	  // For one-phase commit, the prepare step is sent first and commit follows.
	  if (onePhase)
	     DTC_XA_Interface(XA_PREPARE, xid, 0);	
	  DTC_XA_Interface(XA_COMMIT, xid, 0);	
	
	}
	else
	con.sendCommit("XAResource.commit",false);
      }
      catch (SQLException e)
      {
	 throw new XAException(e.toString());
      }
    }

    /**
    * Informs the resource manager that the work to be rolled back.
    * The work may have been partially processed but the client indicates
    * that it wants no part of it to be committed.
    *
    * @param xid A global transaction identifier
    */
    @Override
    public void rollback( Xid xid ) throws XAException
    {
      try
      {
	if (dtcEnabled)
	  DTC_XA_Interface(XA_ROLLBACK, xid, 0);	
	else
	con.sendRollback("XAResource.rollback",false);
      }
      catch (SQLException e)
      {
	 throw new XAException(e.toString());
      }
    }

    /**
    * Tells the resource manager to forget about a heuristically
    * completed transaction in resource.
    *
    * @param xid A global transaction identifier
    */
    @Override
    public void forget( Xid xid ) throws XAException
    {
      try
      {
	if (dtcEnabled)
	  DTC_XA_Interface(XA_FORGET, xid, 0);	
      }
      catch (SQLException e)
      {
	 throw new XAException(e.toString());
      }
    }

    /**
    * Obtains a list of prepared transaction branches
    * from a resource manager
    *
    * @param flags recovery scan flags
    * @return Array of Xid's 
    */
    @Override
    public Xid[] recover( int flags) throws XAException
    {
      try
      {
	if (dtcEnabled)
	{
	  XAReturnValue r = DTC_XA_Interface(XA_RECOVER, null, flags);	

	  // Unpack the returned bytes into Xid[]:
	  // 4-byte little-endian formatId, gid length, bid length, gid, bid
	  int offset = 0;
	  Vector v = new Vector();
	  while (offset < r.bData.length)
	  { 
		 // power takes the values 1, 256, 65536 and 16777216 in turn. Bytes 34 12 00 00 give
		 // formatId 0x1234 = 4660.
		 int power = 1;
		 int formatId = 0;

		 for (int i=0; i < 4; i++)
		 {
		    int x = (int) (r.bData[offset+i] & 0xff);
		    x *= power;
                    formatId += x;
		    power *= 256;
		 }

		 offset += 4;
		 // Each length is a single unsigned byte, so gid and bid are at most 255 bytes each.
		 int gid_len = (int) (r.bData[offset++] & 0xff);
		 int bid_len = (int) (r.bData[offset++] & 0xff);

		 byte gid[] = new byte[gid_len];
		 byte bid[] = new byte[bid_len];

		 System.arraycopy(r.bData, offset, gid, 0, gid_len);
		 offset += gid_len;
		 System.arraycopy(r.bData, offset, bid, 0, bid_len);
		 offset += bid_len;

		 XidImpl xid = new XidImpl(formatId, gid, bid);

		 v.add(xid);  
	   }	
	   XidImpl[] xids = new XidImpl[v.size()];
	   for (int i=0; i < v.size(); i++)
	   {
		xids[i] = (XidImpl) v.elementAt(i);
	   }
	   return xids;
	  
	}
        else
        {
           // Without DTC, there are never any branches to recover.
           return new Xid[0];
        }
      }
      catch (SQLException e)
      {
	 throw new XAException(e.toString());
      }
    }

    /**
    * Is this one of yours?
    *
    * @param xares Another resource 
    * @return True if both resources share the same resource manager id
    */

    @Override
    public boolean
    isSameRM(XAResource xares)
      throws XAException
    {
	// A resource of any other class is never the same resource manager. Otherwise the ids are
	// compared.
	if (!(xares instanceof JSQLXAResource))
		return false;
        JSQLXAResource jxa = (JSQLXAResource) xares;
	return (jxa.sResourceManagerId.equals(sResourceManagerId));
    }

	// The timeout is only stored, not applied
	@Override
	public boolean setTransactionTimeout(int seconds)
	 throws XAException
	{
		nTimeout = seconds;
		return true;
	}

	@Override
	public int getTransactionTimeout()
	 throws XAException
	{
		return nTimeout;
	}

  }
