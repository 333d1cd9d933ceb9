// Stand-in for Microsoft SQL Server, written only for testing the JSQLConnect driver; not part of the product.
package standin.tds;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A stand-in for Microsoft SQL Server, written for testing the JSQLConnect driver (not part of the
 * product). It listens on the loopback address only, speaks the TDS 7.4 subset the driver uses and
 * runs the SQL on an in-memory H2 database (MODE=MSSQLServer), one H2 database per SQL Server
 * database (master, tempdb, model, msdb). Each stand-in has its own H2 databases
 * ({@code jdbc:h2:mem:tdsN/master}: H2 names the catalog after the last path part), so several
 * may run in one JVM.
 *
 * <p>Extension points, through which the other pieces are separate classes: {@link #registerPacketHandler}
 * (bulk load 7, transaction manager 14, SSPI 17), {@link #registerProcedure} (stored, catalog,
 * cursor and XA procedures; reached both by RPC and by EXEC in a batch) and
 * {@link #registerIdiom} (fixed T-SQL text the driver sends).
 *
 * <p>Command line: {@code TdsServer [-port N] [-user NAME] [-password PW]}; port 0 takes a free port.
 */
public final class TdsServer implements AutoCloseable {
    static final String[] DATABASES = {"master", "tempdb", "model", "msdb"};
    private static final AtomicInteger INSTANCES = new AtomicInteger();

    final String user, password;
    private final String h2Prefix = "jdbc:h2:mem:tds" + INSTANCES.incrementAndGet() + "/";
    private final ServerSocket listener;
    private final Thread acceptor;
    private final SystemObjects sys;
    /** User stored procedures per database (CREATE/DROP PROCEDURE); list(db) is their read API. */
    public final Procedures procedures;
    private final Map<Integer, PacketHandler> packetHandlers = new ConcurrentHashMap<>();
    private final Map<String, Rpc.Procedure> proceduresByName = new ConcurrentHashMap<>();
    private final Map<Integer, Rpc.Procedure> proceduresById = new ConcurrentHashMap<>();
    private final List<SqlBatch.Entry> idioms = new CopyOnWriteArrayList<>();
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private final AtomicInteger nextSpid = new AtomicInteger(51);
    private volatile boolean closed;
    /** PRELOGIN offers TLS (Tls); false answers encryption "not supported". */
    public volatile boolean tls = true;

    /** Starts a stand-in on 127.0.0.1:port (0 = a free port) accepting one SQL login. */
    public static TdsServer start(int port, String user, String password) throws IOException, SQLException {
        return new TdsServer(port, user, password);
    }

    private TdsServer(int port, String user, String password) throws IOException, SQLException {
        this.user = user;
        this.password = password;
        TextPointers.domains(this);
        this.sys = new SystemObjects(this);
        registerPacketHandler(0x12, (s, p, out) -> s.preLogin(p, out));
        registerPacketHandler(0x10, (s, p, out) -> s.login7(p, out));
        registerPacketHandler(0x01, SqlBatch::handle);
        registerPacketHandler(0x03, Rpc::handle);
        SqlBatch.installDefaults(this);
        Rpc.installDefaults(this);
        procedures = Procedures.install(this);
        NtlmLogin.install(this);
        Cursors.install(this);
        BulkLoad.install(this);
        XaBranches.install(this);
        Catalog.install(this);
        TextPointers.install(this);
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        acceptor = new Thread(this::acceptLoop, "tds-standin-accept-" + listener.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() { return listener.getLocalPort(); }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket socket = listener.accept();
                socket.setTcpNoDelay(true);
                Session s = new Session(this, socket, nextSpid.getAndIncrement());
                sessions.add(s);
                Thread t = new Thread(s, "tds-session-" + s.spid);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!closed) System.err.println("TDS stand-in: accept failed: " + e);
            }
        }
    }

    /** Stops listening, drops every session and discards the in-memory databases. */
    @Override
    public void close() {
        closed = true;
        try { listener.close(); } catch (IOException e) { /* ignore */ }
        for (Session s : sessions) {
            try { s.socket.close(); } catch (IOException e) { /* ignore */ }
        }
        sys.close();
    }

    // ---- registries ----

    public void registerPacketHandler(int packetType, PacketHandler h) { packetHandlers.put(packetType, h); }
    PacketHandler packetHandler(int packetType) { return packetHandlers.get(packetType); }

    /** Registers a procedure by name (matched case-insensitively, without db/owner prefix) and, if procId > 0, by ProcID. */
    public void registerProcedure(String name, int procId, Rpc.Procedure p) {
        proceduresByName.put(procKey(name), p);
        if (procId > 0) proceduresById.put(procId, p);
    }

    public Rpc.Procedure procedure(String name) { return proceduresByName.get(procKey(name)); }
    public Rpc.Procedure procedure(int procId) { return proceduresById.get(procId); }

    /** "master..xp_x", "[dbo].[p]", "P" all become "xp_x" / "p" / "p". */
    static String procKey(String name) {
        String n = name.replace("[", "").replace("]", "").trim().toLowerCase();
        return n.substring(n.lastIndexOf('.') + 1);
    }

    /** Adds a batch idiom (regex matched at the start of a statement); later ones are tried first. */
    public void registerIdiom(String regex, SqlBatch.Idiom idiom) { idioms.add(0, SqlBatch.entry(regex, idiom)); }
    List<SqlBatch.Entry> idioms() { return idioms; }

    // ---- databases ----

    /** The canonical name of a database, or null when there is none of that name. */
    public String databaseName(String name) {
        String n = name.replace("[", "").replace("]", "").replace("\"", "").trim();
        for (String d : DATABASES) if (d.equalsIgnoreCase(n)) return d;
        return null;
    }

    /** A new H2 connection to database db, with dbo as default schema and sys on the search path. */
    public Connection openH2(String db) throws SQLException {
        Properties p = new Properties();
        p.setProperty("user", "sa");
        p.setProperty("password", "");
        Connection c = org.h2.Driver.load().connect(h2Prefix + db + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1", p);
        try (Statement st = c.createStatement()) {
            st.execute("CREATE SCHEMA IF NOT EXISTS DBO");
            st.execute("CREATE SCHEMA IF NOT EXISTS SYS");
            st.execute("SET SCHEMA DBO");
            st.execute("SET SCHEMA_SEARCH_PATH DBO, SYS");
        }
        return c;
    }

    void sessionStarted(Session s) { sys.sessionStarted(s); }

    void sessionEnded(Session s) {
        sessions.remove(s);
        if (s.loggedIn && !closed) sys.sessionEnded(s);
    }

    public static void main(String[] args) throws Exception {
        int port = 1433;
        String user = "sa", password = "secret", instance = null, init = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-port": port = Integer.parseInt(args[++i]); break;
                case "-user": user = args[++i]; break;
                case "-password": password = args[++i]; break;
                case "-instance": instance = args[++i]; break;
                case "-init": init = args[++i]; break;
                default:
                    System.err.println("usage: TdsServer [-port N] [-user NAME] [-password PW] [-instance NAME] [-init SCRIPT.sql]");
                    System.exit(2);
            }
        }
        TdsServer s = start(port, user, password);
        if (init != null) s.procedures.runScript(java.nio.file.Path.of(init));
        if (instance != null) SqlBrowser.start(1434, instance, s);
        System.out.println("TDS stand-in for SQL Server (driver tests) listening on 127.0.0.1:" + s.getPort() + ", login " + user);
        s.acceptor.join();
    }
}
