// Stand-in for Microsoft SQL Server, written only for testing the JSQLConnect driver; not part of the product.
package standin.tds;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One client connection. The reader thread (this Runnable) reads packets: it answers PRELOGIN and
 * LOGIN7 itself, answers an attention (type 6) at once, and queues every other message for the
 * worker thread, which runs it through the packet-handler registry. The session holds the T-SQL
 * state (@@TRANCOUNT, isolation, ROWCOUNT, ...) and one H2 connection per database it has used.
 */
public final class Session implements Runnable {
    record Message(int type, byte[] data, long seq) {}

    public final TdsServer server;
    public final int spid;
    final Socket socket;
    InputStream in;          // a TLS layer may replace these during PRELOGIN
    OutputStream out;
    int packetSize = 4096;
    boolean loggedIn, closeAfterReply;
    /** Runs after the current reply is sent (a TLS handshake, for instance). */
    Runnable afterReply;

    public String user = "", appName = "", hostName = "", database;
    private final Map<String, Connection> conns = new LinkedHashMap<>();

    // T-SQL session state
    public int trancount, rowcount, lockTimeout = -1, isolation = Connection.TRANSACTION_READ_COMMITTED;
    public long textsize = Integer.MAX_VALUE;
    public boolean implicitTransactions, nocount, fmtonly;
    private final LinkedHashMap<String, Savepoint> savepoints = new LinkedHashMap<>();
    /** sp_prepare handles; the driver never unprepares, so they live as long as the session. */
    public final Map<Integer, Rpc.Prepared> prepared = new HashMap<>();
    int nextHandle = 1;
    /** Per-session state of the extensions (cursors, bulk load, XA branches), by key. */
    public final Map<String, Object> ext = new HashMap<>();

    // attention
    private final BlockingQueue<Message> queue = new LinkedBlockingQueue<>();
    private final Object outLock = new Object();
    private long received;
    private volatile long cancelledUpTo, currentSeq;
    volatile Statement running;
    private volatile boolean closed;

    Session(TdsServer server, Socket socket, int spid) throws IOException {
        this.server = server;
        this.socket = socket;
        this.spid = spid;
        this.in = socket.getInputStream();
        this.out = new BufferedOutputStream(socket.getOutputStream(), 32768);
    }

    // ---- threads and packets ----

    @Override
    public void run() {
        Thread worker = null;
        try {
            while (!closed) {
                Message m = readMessage();
                if (m == null) break;
                if (m.type == 6) { attention(); continue; }
                if (loggedIn) { queue.add(m); continue; }
                reply(m);
                if (closeAfterReply) break;
                if (loggedIn) {
                    worker = new Thread(this::work, "tds-session-" + spid + "-worker");
                    worker.setDaemon(true);
                    worker.start();
                }
            }
        } catch (IOException e) {
            // client gone
        } finally {
            closed = true;
            try { socket.close(); } catch (IOException e) { /* ignore */ }
            if (worker == null) cleanup(); else queue.add(new Message(-1, null, Long.MAX_VALUE));
        }
    }

    private void work() {
        try {
            while (true) {
                Message m = queue.take();
                if (m.data == null) break;
                if (m.seq > cancelledUpTo) reply(m);
            }
        } catch (InterruptedException e) {
            // stop
        } finally {
            cleanup();
        }
    }

    /** Runs one message through its packet handler and sends the reply, unless an attention came. */
    private void reply(Message m) {
        currentSeq = m.seq;
        TdsWriter w = new TdsWriter();
        try {
            PacketHandler h = server.packetHandler(m.type);
            if (h == null) throw new TdsError(50000, 16, "The stand-in does not handle packet type " + m.type);
            if (!loggedIn && m.type != 0x12 && m.type != 0x10 && m.type != 0x11) {
                closeAfterReply = true;
                throw new TdsError(18456, 1, 14, "Login failed: packet type " + m.type + " before LOGIN7.");
            }
            h.handle(this, m.data, w);
        } catch (TdsError e) {
            fail(e, w, w.mark(), TdsWriter.DONE);
        } catch (SQLException e) {
            fail(TdsError.of(e), w, w.mark(), TdsWriter.DONE);
        } catch (Exception e) {
            fail(new TdsError(50000, 16, e.toString()), w, w.mark(), TdsWriter.DONE);
        }
        byte[] b = w.finish();
        synchronized (outLock) {
            try {
                if (m.seq > cancelledUpTo) send(4, b);
                if (afterReply != null) { Runnable r = afterReply; afterReply = null; r.run(); }
            } catch (IOException e) {
                closed = true;
            }
        }
    }

    /** Attention: cancel what runs, drop replies to earlier requests, answer DONE(ATTN) now. */
    private void attention() throws IOException {
        synchronized (outLock) {
            cancelledUpTo = received - 1;
            Statement s = running;
            if (s != null) {
                try { s.cancel(); } catch (SQLException e) { /* already done */ }
            }
            TdsWriter w = new TdsWriter();
            w.done(TdsWriter.DONE, TdsWriter.ATTN, 0, 0);
            send(4, w.finish());
        }
    }

    /** True when an attention arrived for the request being run. */
    public boolean cancelled() { return currentSeq <= cancelledUpTo; }

    private Message readMessage() throws IOException {
        java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
        byte[] h = new byte[8];
        int type = -1;
        while (true) {
            if (!readFully(h, type == -1)) return null;
            int len = (h[2] & 0xFF) << 8 | (h[3] & 0xFF);
            if (len < 8) throw new IOException("bad TDS packet length " + len);
            byte[] body = new byte[len - 8];
            readFully(body, false);
            if ((h[0] & 0xFF) == 6) return new Message(6, body, ++received);
            if (type == -1) type = h[0] & 0xFF;
            data.writeBytes(body);
            if ((h[1] & 1) != 0) return new Message(type, data.toByteArray(), ++received);
        }
    }

    private boolean readFully(byte[] b, boolean eofOk) throws IOException {
        for (int n = 0; n < b.length; ) {
            int k = in.read(b, n, b.length - n);
            if (k < 0) {
                if (n == 0 && eofOk) return false;
                throw new EOFException();
            }
            n += k;
        }
        return true;
    }

    /** Sends one message split into packets of the negotiated size; status 1 on the last. */
    void send(int type, byte[] data) throws IOException {
        int max = packetSize - 8, off = 0, id = 1;
        do {
            int n = Math.min(max, data.length - off);
            byte[] p = new byte[n + 8];
            p[0] = (byte) type;
            p[1] = (byte) (off + n >= data.length ? 1 : 0);
            p[2] = (byte) ((n + 8) >> 8); p[3] = (byte) (n + 8);
            p[4] = (byte) (spid >> 8); p[5] = (byte) spid;
            p[6] = (byte) id++;
            System.arraycopy(data, off, p, 8, n);
            out.write(p);
            off += n;
        } while (off < data.length);
        out.flush();
    }

    private void cleanup() {
        for (Connection c : conns.values()) {
            try { if (!c.getAutoCommit()) c.rollback(); c.close(); } catch (SQLException e) { /* ignore */ }
        }
        conns.clear();
        server.sessionEnded(this);
    }

    // ---- PRELOGIN and LOGIN7 ----

    /** PRELOGIN reply: VERSION first, ENCRYPTION second (the driver reads the records in order). */
    void preLogin(byte[] p, TdsWriter w) {
        w.raw = true;
        int[][] options = {{0, 6}, {1, 1}};
        int off = options.length * 5 + 1;
        for (int[] o : options) {
            w.u8(o[0]); w.u8(off >> 8); w.u8(off); w.u8(o[1] >> 8); w.u8(o[1]);
            off += o[1];
        }
        w.u8(0xFF);
        w.bytes(new byte[] {16, 0, 0x03, (byte) 0xE8, 0, 0});   // server version 16.0.1000
        w.u8(encryption(p));
    }

    /** The ENCRYPTION answer (Tls), or 2 = not supported (plain text) when the server has TLS off. */
    int encryption(byte[] clientPreLogin) { return server.tls ? Tls.answer(this, clientPreLogin) : 2; }

    /** LOGIN7: fields by their offsets (the driver's data starts at 98, not 94). */
    void login7(byte[] p, TdsWriter w) throws TdsError, SQLException {
        closeAfterReply = true;
        hostName = field(p, 36);
        user = field(p, 40);
        appName = field(p, 48);
        String db = field(p, 68);
        if (TdsReader.u16At(p, 80) > 0 || (p[25] & 0x80) != 0)
            throw new TdsError(18452, 1, 14, "Login failed. The login is from an untrusted domain and cannot be used with Integrated authentication.");
        if (!server.user.equalsIgnoreCase(user) || !server.password.equals(password(p, 44)))
            throw new TdsError(18456, 1, 14, "Login failed for user '" + user + "'.");
        completeLogin(db.isEmpty() ? "master" : db, TdsReader.i32At(p, 8), w);
    }

    /** After authentication: opens the database, sends LOGINACK, ENVCHANGEs and DONE. */
    public void completeLogin(String db, int clientPacketSize, TdsWriter w) throws TdsError, SQLException {
        String name = server.databaseName(db);
        if (name == null) throw new TdsError(4060, 1, 11, "Cannot open database \"" + db + "\" requested by the login. The login failed.");
        useDatabase(name);
        packetSize = Math.max(512, Math.min(clientPacketSize, 32767));  // never above the client's
        w.envChange(1, name, "master");
        w.loginAck("Microsoft SQL Server", 16, 0, 1000);
        w.envChange(4, String.valueOf(packetSize), "4096");
        w.done(TdsWriter.DONE, 0, 0, 0);
        loggedIn = true;
        closeAfterReply = false;
        server.sessionStarted(this);
    }

    private static String field(byte[] p, int at) {
        int ib = TdsReader.u16At(p, at), n = TdsReader.u16At(p, at + 2);
        return new String(p, ib, 2 * n, StandardCharsets.UTF_16LE);
    }

    /** Undoes the LOGIN7 password scramble: XOR 0xA5, then swap the nibbles. */
    private static String password(byte[] p, int at) {
        int ib = TdsReader.u16At(p, at), n = 2 * TdsReader.u16At(p, at + 2);
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            int x = (p[ib + i] & 0xFF) ^ 0xA5;
            b[i] = (byte) ((x & 0x0F) << 4 | x >> 4);
        }
        return new String(b, StandardCharsets.UTF_16LE);
    }

    // ---- databases and transactions ----

    /** The H2 connection of the current database. */
    public Connection conn() { return conns.get(database); }

    /** XA (XaBranches): puts the given H2 connections and @@TRANCOUNT in place of this session's and returns its own. */
    public Map<String, Connection> swapConnections(Map<String, Connection> given, int newTrancount) throws SQLException {
        Map<String, Connection> own = new LinkedHashMap<>(conns);
        conns.clear();
        conns.putAll(given);
        trancount = newTrancount;
        savepoints.clear();
        useDatabase(database);
        return own;
    }

    public void useDatabase(String name) throws SQLException {
        Connection c = conns.get(name);
        if (c == null) {
            c = server.openH2(name);
            c.setTransactionIsolation(isolation);
            c.setAutoCommit(!(trancount > 0 || implicitTransactions));
            conns.put(name, c);
            if (lockTimeout >= 0) applyLockTimeout(c);
        }
        database = name;
    }

    public void begin() throws SQLException { trancount++; autoCommit(false); }

    public void commit() throws SQLException, TdsError {
        if (trancount == 0) throw new TdsError(3902, 16, "The COMMIT TRANSACTION request has no corresponding BEGIN TRANSACTION.");
        if (--trancount > 0) return;
        for (Connection c : conns.values()) if (!c.getAutoCommit()) c.commit();
        savepoints.clear();
        autoCommit(!implicitTransactions);
    }

    /** ROLLBACK TRAN [savepoint]. */
    public void rollback(String savepoint) throws SQLException, TdsError {
        if (savepoint != null) {
            String key = savepoint.toUpperCase();
            Savepoint sp = savepoints.get(key);
            if (sp == null) throw new TdsError(6401, 16, "Cannot roll back " + savepoint + ". No transaction or savepoint of that name was found.");
            conn().rollback(sp);
            boolean after = false;
            for (Iterator<String> it = savepoints.keySet().iterator(); it.hasNext(); ) {
                String k = it.next();
                if (after) it.remove();
                after |= k.equals(key);
            }
            return;
        }
        if (trancount == 0) throw new TdsError(3903, 16, "The ROLLBACK TRANSACTION request has no corresponding BEGIN TRANSACTION.");
        rollbackAll();
    }

    void rollbackAll() throws SQLException {
        for (Connection c : conns.values()) if (!c.getAutoCommit()) c.rollback();
        trancount = 0;
        savepoints.clear();
        autoCommit(!implicitTransactions);
    }

    public void save(String name) throws SQLException, TdsError {
        if (trancount == 0) throw new TdsError(628, 16, "Cannot issue SAVE TRANSACTION when there is no active transaction.");
        savepoints.remove(name.toUpperCase());
        savepoints.put(name.toUpperCase(), conn().setSavepoint(name));
    }

    public void setImplicitTransactions(boolean on) throws SQLException {
        implicitTransactions = on;
        if (trancount == 0) autoCommit(!on);
    }

    public void setIsolation(int level) throws SQLException {
        isolation = level;
        for (Connection c : conns.values()) c.setTransactionIsolation(level);
    }

    public void setLockTimeout(int ms) throws SQLException {
        lockTimeout = ms;
        for (Connection c : conns.values()) applyLockTimeout(c);
    }

    private void applyLockTimeout(Connection c) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SET LOCK_TIMEOUT ?")) {
            ps.setInt(1, lockTimeout < 0 ? Integer.MAX_VALUE : lockTimeout);
            ps.execute();
        }
    }

    /** With IMPLICIT_TRANSACTIONS ON a statement opens a transaction (H2 autocommit is already off). */
    public void startImplicit() { if (implicitTransactions && trancount == 0) trancount = 1; }

    private void autoCommit(boolean on) throws SQLException {
        for (Connection c : conns.values()) if (c.getAutoCommit() != on) c.setAutoCommit(on);
    }

    // ---- running SQL on H2 ----

    private static final Pattern VERB = Pattern.compile("(?:\\s|--[^\\n]*|/\\*.*?\\*/|\\()*(\\w+)", Pattern.DOTALL);

    public static String verb(String sql) {
        Matcher m = VERB.matcher(sql);
        return m.lookingAt() ? m.group(1).toUpperCase() : "";
    }

    /** One statement of a batch, passed to H2: results, update counts, DDL as DONE without count. */
    public void executeSql(String sql, TdsWriter out) {
        long mark = out.mark();
        try {
            if (cancelled()) throw new TdsError(3617, 16, "Query cancelled");
            if (fmtonly) { describe(sql, out); return; }
            startImplicit();
            try (Statement st = conn().createStatement()) {
                st.setMaxRows(rowcount);
                running = st;
                try {
                    emitResults(st, st.execute(sql), verb(sql), out, TdsWriter.DONE);
                } finally {
                    running = null;
                }
            }
        } catch (SQLException e) {
            fail(TdsError.of(e), out, mark, TdsWriter.DONE);
        } catch (TdsError e) {
            fail(e, out, mark, TdsWriter.DONE);
        }
    }

    /** Writes every result of an executed statement; counts only for DML (and not under NOCOUNT). */
    public void emitResults(Statement st, boolean isResult, String verb, TdsWriter out, int doneToken) throws SQLException, TdsError {
        while (true) {
            if (isResult) {
                try (ResultSet rs = st.getResultSet()) { out.resultSet(rs, doneToken, this); }
            } else {
                long n = st.getLargeUpdateCount();
                if (n < 0) return;
                int cmd = curCmd(verb);
                out.done(doneToken, cmd != 0 && !nocount ? TdsWriter.COUNT : 0, cmd, n);
            }
            isResult = st.getMoreResults();
        }
    }

    static int curCmd(String verb) {
        switch (verb) {
            case "INSERT": case "MERGE": return TdsWriter.CMD_INSERT;
            case "UPDATE": return TdsWriter.CMD_UPDATE;
            case "DELETE": return TdsWriter.CMD_DELETE;
            default: return 0;
        }
    }

    /** SET FMTONLY ON: column metadata from H2's PreparedStatement.getMetaData(), never executed. */
    public void describe(String sql, TdsWriter out) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            ResultSetMetaData md = ps.getMetaData();
            if (md == null || md.getColumnCount() == 0) { out.done(TdsWriter.DONE, 0, 0, 0); return; }
            List<TdsType> cols = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) cols.add(TdsType.of(md, i));
            out.colMetadata(cols);
            out.done(TdsWriter.DONE, 0, TdsWriter.CMD_SELECT, 0);
        }
    }

    /** Replaces whatever the failed statement wrote by ERROR + DONE-type token with the error bit. */
    public void fail(TdsError e, TdsWriter out, long mark, int doneToken) {
        out.reset(mark);
        out.error(e);
        out.done(doneToken, TdsWriter.ERROR, 0, 0);
        if (e.number == 1205 && trancount > 0) {
            try { rollbackAll(); } catch (SQLException x) { /* ignore */ }
        }
    }
}
