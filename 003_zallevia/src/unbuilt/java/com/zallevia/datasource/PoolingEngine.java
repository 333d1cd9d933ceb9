package com.zallevia.datasource;

import com.zallevia.logging.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * Pool of physical connections that issues logical connections and manages
 * idle, maximum and minimum pool sizes from a background thread.
 */
public class PoolingEngine implements Runnable, ConnectionEventListener {
  static final int STATUS_INUSE = 0;
  static final int STATUS_CLOSED = 1;

  private Date dateStart;
  private Date dateLastLogical;
  private Date dateLastPhysical;

  private Method connectionVerifyMethod;
  private boolean verifyMethodDiscovered;
  private Vector vConnections;
  private Thread manageTimeOut;
  private ConnectionPoolDataSource poolDataSource;

  //diagnostic and management properties
  private int poolHits;
  private PoolingEngineParams params;
  private boolean isLogging;
  private SQLException lastPhysicalException;
  private Date lastPhysicalExceptionDate;
  private int nConnectionCount;
  private int nUsedConnectionCount;
  private int nAvailableConnectionCount;
  private int nTimedOutConnectionCount;  //TODO: implement and manage timed out connection counts
  private int nLogicalOpennedCount;
  private int nLogicalClosedCount;
  private int nPhysicalErroredCount;
  private int nPhysicalOpennedCount;
  private int nPhysicalClosedCount;
  private int nIdledOutConnectionCount;

  // index of the physical connection most recently returned to the pool
  private int lastIndex = 0;


  public PoolingEngine(ConnectionPoolDataSource dataSource, PoolingEngineParams pParams) {
    dateStart = new Date();

    params = pParams;

    vConnections = new Vector(); //pool of physical connections
    poolDataSource = dataSource;
    isLogging = Logger.isLogging();

    init();
  }

  /**
   * Open a logical connection using the supplied user and password.
   *
   * @param user     The persons name.
   * @param password The password.
   */
  public Connection getConnection(String user, String password) throws SQLException {

    Connection con;

    con = LookupPool(user, password);

    return con;
  }


  /**
   * Open a logical connection using the configured default user and password.
   */
  public Connection getConnection() throws SQLException {

    Connection con;

    con = LookupPool(params.user, params.password);

    return con;
  }

  /**
   * Return a logical connection using the supplied user and password.
   *
   */
  private Connection LookupPool(String user, String password) throws SQLException {
    synchronized (vConnections) {
      boolean found;
      PhysicalConnection con = null;
      int size, i, trueIndex;
      // Null credentials become "" so they compare equal to connections that were opened with null
      // or empty credentials.
      if (password == null)
        password = "";
      if (user == null)
        user = "";

      found = false;
      size = vConnections.size();
      for (i = 0; i < size; i++) {
        trueIndex = (i + (lastIndex + 1)) % size;
        con = (PhysicalConnection) vConnections.elementAt(i);
        if (con.nStatus == STATUS_CLOSED) {
          if (user.equals(con.sUser)) {
            //the user needs to take into consideration case when the password to the login is null.
            if (con.sPwd.length() == 0) {
              if (password.length() <= 0) {
                found = true;
              }
            } else if (password.equals(con.sPwd))
              found = true;
            if (found) { //still do additional checks - even if password was null
              // The check runs only when a verify table is set and the physical connection class
              // has connectionVerifyMethod(String). The method must return a Boolean.
              if (params.connectionVerifyTable != null && params.connectionVerifyTable.length() > 0 && connectionVerifyMethod != null) {
                Object[] a = new Object[1];
                a[0] = params.connectionVerifyTable;
                try {
                  found = ((Boolean) connectionVerifyMethod.invoke(con.con.getPhysicalConnection(), a)).booleanValue();
                } catch (InvocationTargetException ite) {
                  found = true;
                } catch (IllegalAccessException e) {
                  found = true;
                }
                if (!found) //verification failed, skip this connection
                {
                  found = false;
                  removeConnection(i);
                  i--;
                  size--;
                } else {
                  break; //valid connection, use it
                }
              } else
                break;
            }
          }
        }
      }

      if (!found) {
        // The pool is full only when a positive maximum is set; zero or less means no limit. size
        // counts both in-use and available connections.
        if ((params.nMaxPoolSize > 0 && size >= params.nMaxPoolSize))
          throw new SQLException("Connection refused - the maximum pool size of " + params.nMaxPoolSize + " has been reached");
        con = makePhysicalConnection(user, password);
      } else {
        poolHits++; //for statistics
      }

      if (isLogging)
        Logger.log(getClass(), "Issuing logical connection");

      dateLastLogical = new Date();

      // The connection is marked in use before the logical handle is taken; connectionClosed marks
      // it available again.
      con.nStatus = STATUS_INUSE;
      Connection lcon;
      try {
        lcon = con.con.getConnection();
        // With autoCommit 0, every issued logical connection has auto-commit turned off. Any other
        // value leaves the driver default.
        if (params.autoCommit == 0) {
          lcon.setAutoCommit(false);
        }
      } catch (SQLException sqle) {
        con.nStatus = STATUS_CLOSED;
        throw sqle;
      }
      nLogicalOpennedCount++;
      return lcon;
    }

  }

  /**
   * Intialize the settings of the PoolManager. <br/>
   * This method is called from the constructor.  <br/>
   * Start the managment thread.  <br/>
   * Create the initial pool of connections.
   */
  private void init() {

    // The default credentials are normalized here so getConnection() and the minimum-size refill
    // use "" rather than null.
    if (params.user == null)
      params.user = "";
    if (params.password == null)
      params.password = "";

    // A minimum above a positive maximum is dropped to 0. For example, min 10 and max 5 gives min
    // 0. With max 0 (no limit), min 10 is kept.
    if (params.nMinPoolSize > params.nMaxPoolSize)
      if (params.nMaxPoolSize > 0) //avoid bypassing the poolsize when max and min are 0
        params.nMinPoolSize = 0;

    // This is a daemon thread so it does not keep the JVM alive. Its first cycle runs only after
    // one full sleep.
    manageTimeOut = new Thread(this);

    manageTimeOut.setDaemon(true);
    manageTimeOut.start();

    try {

      // Creation stops at the first failure and keeps the connections already made. The error is
      // printed rather than thrown, so the constructor still completes.
      for (int i = 0; i < params.nInitialPoolSize; i++)
        makePhysicalConnection(params.user, params.password);
    }
    catch (SQLException sqle) {
      sqle.printStackTrace();
    }

  }

  /**
   * Return the connection pool status.  The status information is collected
   * while the pool is in use, so the counts of physical and logical
   * connections may not match each other exactly.
   *
   * @return Connection pool status information.
   */
  public String getStatus() {
    int i;
    final String CRLF = "\n";
    // The counts are a snapshot taken under the pool lock. The getters below call this method
    // to refresh them.
    synchronized (vConnections) {
      nConnectionCount = vConnections.size();
      nAvailableConnectionCount = 0;
      nUsedConnectionCount = 0;
      for (i = 0; i < nConnectionCount; i++) {
        PhysicalConnection pcon = (PhysicalConnection) vConnections.elementAt(i);
        if (pcon.nStatus == STATUS_CLOSED)
          nAvailableConnectionCount++;
        if (pcon.nStatus == STATUS_INUSE)
          nUsedConnectionCount++;
      }
    }
    String ret = "Connection pool status:" + CRLF;
    ret += "Current physical connections in pool:" + nConnectionCount + CRLF;
    ret += "Current connections in use:" + nUsedConnectionCount + CRLF;
    ret += "Current connections available:" + nAvailableConnectionCount + CRLF;
    ret += "Total physical connections openned:" + nPhysicalOpennedCount + CRLF;
    ret += "Total physical connections closed:" + nPhysicalClosedCount + CRLF;
    ret += "Total physical connections with fatal errors that were discarded:" + nPhysicalErroredCount + CRLF;
    if (dateLastPhysical != null)
      ret += "Last physical connection created at:" + dateLastPhysical.toString() + CRLF;
    if (dateLastLogical != null)
      ret += "Last logical connection created at:" + dateLastLogical.toString() + CRLF;
    if (lastPhysicalExceptionDate != null) {
      ret += "Last physical connection exception at:" + lastPhysicalExceptionDate.toString() + CRLF;
      ret += "Exception was:" + lastPhysicalException.toString() + CRLF;
    }
    ret += "Total logical connections openned:" + nLogicalOpennedCount + CRLF;
    ret += "Total logical connections closed:" + nLogicalClosedCount + CRLF;
    int poolhitPercent = 0;
    if (nLogicalOpennedCount > 0) {
      // Integer division truncates: 2 hits out of 3 opened gives 66.
      poolhitPercent = (this.poolHits * 100) / this.nLogicalOpennedCount;
    }
    ret += "Pool hit percentage:" + poolhitPercent + "%" + CRLF;
    ret += "Idle connections closed:" + nIdledOutConnectionCount + CRLF;
    ret += "Initial Pool Size:" + params.nInitialPoolSize + CRLF;
    ret += "Max Pool Size:" + params.nMaxPoolSize + CRLF;
    ret += "Min Pool Size:" + params.nMinPoolSize + CRLF;
    ret += "Max Idle Time:" + params.nMaxIdleTime + CRLF;
    ret += "AutoCommit Mode:" + (params.autoCommit == 1) + CRLF;
    ret += "Management Cycle Time:" + params.nPropertyCycle + " seconds" + CRLF;
    ret += "Pool created at:" + dateStart.toString() + CRLF;
    if (dateLastLogical != null)
      ret += "Last logical connection created at:" + dateLastLogical.toString() + CRLF;
    return ret;
  }


  private PhysicalConnection makePhysicalConnection(String sUser, String sPwd) throws SQLException {

    if (isLogging)
      Logger.log(getClass(), "Creating new physical connection");

    BasePooledConnection con = null;
    try {
      // The data source must return a BasePooledConnection, because verification needs
      // getPhysicalConnection().
      con = (BasePooledConnection) poolDataSource.getPooledConnection(sUser, sPwd);
    } catch (SQLException sqle) {
      // The failure is recorded before it is rethrown, so getStatus reports it.
      reportPhysicalError(null, sqle);
      throw sqle;
    }

    dateLastPhysical = new Date();

    PhysicalConnection pcon = new PhysicalConnection(con);
    pcon.sUser = sUser;
    pcon.sPwd = sPwd;
    pcon.lCreatedAtOrLastUsedAt = System.currentTimeMillis();
    vConnections.add(pcon);
    // The listener routes close and error events back to this pool. A new connection starts as
    // available; LookupPool then marks it in use.
    con.addConnectionEventListener(this);
    pcon.nStatus = STATUS_CLOSED;
    nPhysicalOpennedCount++;
    // The verify method is looked up once, from the class of the first physical connection. The
    // flag is set first, so a missing method is not searched for again and verification stays off.
    if (!verifyMethodDiscovered) {
      verifyMethodDiscovered = true;
      Class connectionClz = con.getPhysicalConnection().getClass();
      Class[] verifyArgs = new Class[1];
      verifyArgs[0] = String.class;
      try {
        connectionVerifyMethod = connectionClz.getMethod("connectionVerifyMethod", verifyArgs);
      } catch (NoSuchMethodException nsme) {
      }
    }
    return pcon;

  }

  /**
   * Receive notification that a logical connection has been closed.
   *
   * @param event The connection event.
   */
  public void connectionClosed(ConnectionEvent event) {
    nLogicalClosedCount++;
    if (isLogging)
      Logger.log(getClass(), "Notified of logical connection close");
    synchronized (vConnections) {
      PooledConnection closer = (PooledConnection) event.getSource();
      PhysicalConnection con;
      int i, size = vConnections.size();
      for (i = 0; i < size; i++) {
        con = (PhysicalConnection) vConnections.elementAt(i);
        // Entries are matched by identity with the event source. Only an in-use entry goes back to
        // available, so a repeated close event is ignored.
        if (con.con == closer) {
          if (con.nStatus == STATUS_INUSE) {
            con.nStatus = STATUS_CLOSED;
            //reset the idle time when the connection is closed.
            con.lCreatedAtOrLastUsedAt = System.currentTimeMillis();
            //keep an index to the last released connection
            lastIndex = i;
          }
          break;
        }
      }
    }
  }

  //save off the last physical exception and the time it occurred
  //for diagnosis of connection problems
  private void reportPhysicalError(ConnectionEvent e, SQLException anException) {
    nPhysicalErroredCount++;
    // The event's exception takes precedence. If both are null, the count and date still change
    // but the last exception is kept.
    if (e != null)
      lastPhysicalException = e.getSQLException();
    else if (anException != null) {
      lastPhysicalException = anException;
    }
    lastPhysicalExceptionDate = new Date(System.currentTimeMillis());
  }

  /**
   * Receive notification that an error has occured.
   *
   * @param e The connection event.
   */
  public void connectionErrorOccurred(ConnectionEvent e) {
    if (isLogging)
      Logger.log(getClass(), "Notified of error event");

    reportPhysicalError(e, null);

    // The errored connection leaves the pool whether it is in use or available, so it is never
    // issued again.
    synchronized (vConnections) {
      PooledConnection con = (PooledConnection) e.getSource();
      int i, size = vConnections.size();
      for (i = 0; i < size; i++) {
        PhysicalConnection pcon = (PhysicalConnection) vConnections.elementAt(i);
        if (pcon.con == con) {
          con.removeConnectionEventListener(this);
          removeConnection(i);
          break;
        }
      }
    }
  }

  /**
   * Called by the management thread at each cycle.
   * <br/>It closes available connections that have been idle for more than maxIdleTime seconds.
   * <br/>It closes available connections beyond the maximum pool size.
   * <br/>It opens new connections until the minimum pool size is reached.
   */
  private void manageTimouts() {
    synchronized (vConnections) {
      int i, psize;
      PhysicalConnection con = null;
      int size = vConnections.size();
      long compare = System.currentTimeMillis();

      // The idle limit is in seconds; zero or less disables it. Only available connections are
      // checked. The division truncates, so with a limit of 60 a connection goes once it has been
      // idle 61,000 ms.
      if (params.nMaxIdleTime > 0) {
        for (i = 0; i < size; i++) {
          con = (PhysicalConnection) vConnections.elementAt(i);
          if (con.nStatus == STATUS_CLOSED) {
            if (con.lCreatedAtOrLastUsedAt != 0) {
              if ((compare - con.lCreatedAtOrLastUsedAt) / 1000 > params.nMaxIdleTime) {
                if (removeConnection(i)) {
                  size--;
                  i--;
                  nIdledOutConnectionCount++;
                }
              }
            }
          }
        }
      }

      size = vConnections.size();
      // Trimming closes only available connections, so held connections can keep the pool above
      // its maximum. For example, max 5 with 8 connections, 2 of them available, leaves 6.
      if (params.nMaxPoolSize > 0) {
        psize = size - params.nMaxPoolSize;
        if (psize > 0) {
          for (i = 0; i < size && psize > 0; i++) {
            con = (PhysicalConnection) vConnections.elementAt(i);
            if (con.nStatus == STATUS_CLOSED) {
              if (removeConnection(i)) {
                size--;
                i--;
                psize--;
              }
            }
          }
        }
      }
      // The pool is refilled with the default credentials. Failures are ignored and retried on the
      // next cycle. For example, min 4 with 1 connection makes 3 attempts.
      if (params.nMinPoolSize > 0) {
        size = vConnections.size();
        if (size < params.nMinPoolSize) {
          psize = params.nMinPoolSize - size;
          for (i = 0; i < psize; i++) {
            try {
              makePhysicalConnection(params.user, params.password);
            }
            catch (SQLException sqle) {
            }
          }
        }
      }
    }
  }


  public void closeAllConnections() {
    synchronized (vConnections) {
      while (vConnections.size() != 0) {
        removeConnection(0);
      }
    }
  }

  /**
   * Close the connection and remove it from the connection pool.
   * <br/>
   *
   * @param counter The connection number.
   */
  protected boolean removeConnection(int counter) {
    PooledConnection pcon;
    // The index must be valid; callers hold the pool lock.
    PhysicalConnection con = (PhysicalConnection) vConnections.elementAt(counter);
    pcon = con.con;
    try {
      // The entry is removed even if close fails; the failure is recorded as a physical error.
      // This method always returns true.
      pcon.close();
      nPhysicalClosedCount++;
    }
    catch (SQLException sqle) {
      reportPhysicalError(null, sqle);
    }
    vConnections.remove(counter);
    return true;

  }

  /**
   * The management cycle.
   */
  public void run() {
    long milli = 10000;
    //sleep time may be undefined in some environments
    if (params.nPropertyCycle >= 1)
      milli = params.nPropertyCycle * 1000;
    for (; ;) {

      try {

        Thread.currentThread().sleep(milli);

        manageTimouts();

      }

      catch (InterruptedException stopped) {
        // An interrupt ends the management cycle for good, so idle, maximum and minimum sizes are
        // no longer managed.
        break;

      }
    }
  }

  /**
   * @return The total number of physical connections in the pool (in use plus available).
   */
  public int getConnectionCount() {
    // The whole status string is built only to refresh the counter fields.
    this.getStatus();
    return nConnectionCount;
  }

  /**
   * @return The total number of physical conenctions in the pool that have been issued underneath logical connections.
   */
  public int getUsedConnectionCount() {
    this.getStatus();
    return nUsedConnectionCount;
  }

  /**
   * @return The total number of available physical connections in the pool.
   */
  public int getAvailableConnectionCount() {
    this.getStatus();
    return nAvailableConnectionCount;
  }

  public int getErroredConnectionCount() {
    this.getStatus();
    return nPhysicalErroredCount;
  }

  public int getTimeOutConnectionCount() {
    this.getStatus();
    return nTimedOutConnectionCount;
  }

  public int getLogicalOpennedCount() {
    this.getStatus();
    return nLogicalOpennedCount;
  }

  public int getLogicalClosedCount() {
    this.getStatus();
    return nLogicalClosedCount;
  }

  /**
   * @return The date the last time the connection pool encountered a fatal connection error
   *         from it's underlying physical connection resource
   */
  public Date getLastPhysicalExceptionDate() {
    return lastPhysicalExceptionDate;
  }

  public Exception getLastPhysicalException() {
    return lastPhysicalException;
  }


}
