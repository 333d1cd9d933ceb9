// Stand-in for Microsoft SQL Server, written only for testing the JSQLConnect driver; not part of the product.
package standin.tds;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SQL Server system objects the driver's jobs read, as real H2 tables and views in every
 * database: SYS.SYSPROCESSES (one row per logged-in session, program_name = LOGIN7 AppName),
 * SYS.SYSDATABASES and the view sys.databases, SYS.SYSFILES (SQL Server's nine columns), the view
 * sys.schemas, and dbo.sysprocesses / dbo.sysdatabases / dbo.sysfiles views over them (so that
 * {@code master.dbo.sysprocesses} and an unqualified {@code SYSFILES} resolve). Each database keeps
 * one "keeper" connection that holds the in-memory database open and maintains the rows.
 */
final class SystemObjects {
    private static final String[] DDL = {
        "CREATE TABLE SYS.SYSPROCESSES (SPID SMALLINT, KPID SMALLINT, BLOCKED SMALLINT, DBID SMALLINT, UID SMALLINT,"
            + " LOGIN_TIME DATETIME, LAST_BATCH DATETIME, OPEN_TRAN SMALLINT, STATUS NVARCHAR(30), HOSTNAME NVARCHAR(128),"
            + " PROGRAM_NAME NVARCHAR(128), HOSTPROCESS NVARCHAR(10), CMD NVARCHAR(16), NT_DOMAIN NVARCHAR(128),"
            + " NT_USERNAME NVARCHAR(128), NET_LIBRARY NVARCHAR(12), LOGINAME NVARCHAR(128))",
        "CREATE TABLE SYS.SYSDATABASES (NAME NVARCHAR(128), DBID SMALLINT, SID VARBINARY(85), MODE SMALLINT, STATUS INT,"
            + " STATUS2 INT, CRDATE DATETIME, RESERVED DATETIME, CATEGORY INT, CMPTLEVEL SMALLINT, FILENAME NVARCHAR(260), VERSION SMALLINT)",
        "CREATE VIEW SYS.DATABASES AS SELECT NAME, CAST(DBID AS INT) AS DATABASE_ID, SID AS OWNER_SID, CRDATE AS CREATE_DATE,"
            + " CMPTLEVEL AS COMPATIBILITY_LEVEL, CAST(0 AS TINYINT) AS STATE, N'ONLINE' AS STATE_DESC FROM SYS.SYSDATABASES",
        "CREATE TABLE SYS.SYSFILES (FILEID SMALLINT, GROUPID SMALLINT, SIZE INT, MAXSIZE INT, GROWTH INT, STATUS INT, PERF INT,"
            + " NAME NCHAR(128), FILENAME NCHAR(260))",
        "CREATE VIEW SYS.SCHEMAS AS SELECT CASE SCHEMA_NAME WHEN 'DBO' THEN 'dbo' WHEN 'SYS' THEN 'sys' ELSE SCHEMA_NAME END AS NAME,"
            + " CAST(ROW_NUMBER() OVER (ORDER BY SCHEMA_NAME) AS INT) AS SCHEMA_ID, 1 AS PRINCIPAL_ID"
            + " FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME <> 'PUBLIC'",
        "CREATE VIEW DBO.SYSPROCESSES AS SELECT * FROM SYS.SYSPROCESSES",
        "CREATE VIEW DBO.SYSDATABASES AS SELECT * FROM SYS.SYSDATABASES",
        "CREATE VIEW DBO.SYSFILES AS SELECT * FROM SYS.SYSFILES",
    };

    private final Map<String, Connection> keepers = new LinkedHashMap<>();

    SystemObjects(TdsServer server) throws SQLException {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        for (int d = 0; d < TdsServer.DATABASES.length; d++) {
            String db = TdsServer.DATABASES[d];
            Connection c = server.openH2(db);
            keepers.put(db, c);
            try (Statement st = c.createStatement()) {
                for (String sql : DDL) st.execute(sql);
            }
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO SYS.SYSDATABASES VALUES (?, ?, X'01', 0, 24, 1090519040, ?, ?, 0, 160, ?, 957)")) {
                for (int k = 0; k < TdsServer.DATABASES.length; k++) {
                    ps.setString(1, TdsServer.DATABASES[k]);
                    ps.setInt(2, k + 1);
                    ps.setTimestamp(3, now);
                    ps.setTimestamp(4, now);
                    ps.setString(5, "mem:" + TdsServer.DATABASES[k] + ".mdf");
                    ps.executeUpdate();
                }
            }
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO SYS.SYSFILES VALUES (?, ?, ?, -1, 10, ?, 0, ?, ?)")) {
                // File sizes, growth and status are fixed values here, whereas SQL Server reports
                // each file's actual figures.
                Object[][] files = {{1, 1, 1024, 2, db, "mem:" + db + ".mdf"}, {2, 0, 128, 0x42, db + "log", "mem:" + db + "_log.ldf"}};
                for (Object[] f : files) {
                    for (int k = 0; k < f.length; k++) ps.setObject(k + 1, f[k]);
                    ps.executeUpdate();
                }
            }
        }
    }

    synchronized void sessionStarted(Session s) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        for (Connection c : keepers.values()) {
            // Every row gets the fixed status 'runnable', command 'AWAITING COMMAND', KPID 0 and
            // BLOCKED 0, and rows exist only for logged-in sessions; SQL Server also lists its
            // system sessions and reports an idle session as sleeping.
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO SYS.SYSPROCESSES VALUES (?, 0, 0, ?, 1, ?, ?, 0, 'runnable', ?, ?, '0', 'AWAITING COMMAND', '', '', 'TCP/IP', ?)")) {
                ps.setInt(1, s.spid);
                // DBID is set from the database at login and this stub never updates it, whereas
                // SQL Server's sysprocesses follows the session's current database after USE; a
                // name not in DATABASES gives 0.
                ps.setInt(2, 1 + java.util.Arrays.asList(TdsServer.DATABASES).indexOf(s.database));
                ps.setTimestamp(3, now);
                ps.setTimestamp(4, now);
                ps.setString(5, s.hostName);
                ps.setString(6, s.appName);
                ps.setString(7, s.user);
                ps.executeUpdate();
            } catch (SQLException e) {
                System.err.println("TDS stand-in: sysprocesses insert failed: " + e);
            }
        }
    }

    synchronized void sessionEnded(Session s) {
        for (Connection c : keepers.values()) {
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM SYS.SYSPROCESSES WHERE SPID = ?")) {
                ps.setInt(1, s.spid);
                ps.executeUpdate();
            } catch (SQLException e) {
                // database already shut down
            }
        }
    }

    /** Discards the in-memory databases. */
    synchronized void close() {
        for (Connection c : keepers.values()) {
            try (Statement st = c.createStatement()) { st.execute("SHUTDOWN"); } catch (SQLException e) { /* ignore */ }
        }
        keepers.clear();
    }
}
