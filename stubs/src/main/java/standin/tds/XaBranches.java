// Stand-in for the driver's server-side XA component (master..xp_jsql_xa_* over MS DTC), written only for testing the JSQLConnect driver; not product code.
package standin.tds;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * XA branches for dtcEnabled=true: the procedures xp_jsql_xa_init/start/end/prepare/commit/rollback/
 * forget/recover (control connection) and the transaction manager request, packet 14 (data
 * connection). The model:
 * <ul>
 * <li>A branch is known by its global and branch id. The driver sends no format id, so recover
 * reports format id 0. start hands out a cookie; start with TMJOIN/TMRESUME hands out the same one.</li>
 * <li>The session that sends a cookie (TM propagate) is enlisted: its own H2 connections and
 * {@code @@TRANCOUNT} are set aside, and it works inside the branch's open transaction on the
 * branch's H2 connections (new ones at first, those kept at a suspend after that).</li>
 * <li>The TM request with no cookie (sent after end) detaches: the branch keeps the H2
 * connections that hold its uncommitted work and the session gets its own back. So the session
 * never starts other work on the branch's H2 transaction, and nobody else sees the work until
 * commit.</li>
 * <li>prepare marks a detached branch prepared; commit (prepared only) or rollback (detached)
 * commits or rolls back the branch's H2 connections, closes them and drops the branch; recover
 * lists the prepared branches at the start of a scan. One session at a time works in a branch.
 * Nothing is logged: branches end with the stand-in.</li>
 * </ul>
 * Each procedure answers the XA code as its status (OUT value and return status) with a message,
 * empty on success: XAER_NOTA for an unknown Xid, XAER_DUPID for a start of a known one, XAER_PROTO
 * for a call in the wrong state (forget too: no branch is ever completed heuristically).
 */
final class XaBranches {
    private static final int XAER_NOTA = -4, XAER_PROTO = -6, XAER_DUPID = -8;
    private static final int TMJOIN = 0x00200000, TMRESUME = 0x08000000, TMSTARTRSCAN = 0x01000000;

    private static final class Branch {
        final byte[] gid, bid, cookie;
        Session owner;                                              // the enlisted session
        Map<String, Connection> work = new LinkedHashMap<>(), home; // the branch's H2 connections; the owner's own
        int homeTrancount;
        boolean prepared;

        Branch(byte[] gid, byte[] bid, byte[] cookie) { this.gid = gid; this.bid = bid; this.cookie = cookie; }
    }

    private final Map<String, Branch> branches = new LinkedHashMap<>();
    private int cookies;

    static void install(TdsServer server) {
        XaBranches x = new XaBranches();
        for (String op : new String[] {"init", "start", "end", "prepare", "commit", "rollback", "forget", "recover"})
            server.registerProcedure("xp_jsql_xa_" + op, 0, (s, c, out) -> x.call(op, c));
        server.registerPacketHandler(14, x::transactionManager);
    }

    /** Parameters: OUT status, OUT message, then gid, bid [, flags, OUT cookie] or flags, OUT xid list. */
    private synchronized void call(String op, Rpc.Call c) throws SQLException {
        int status = 0;
        String msg = "";
        try {
            run(op, c);
        } catch (TdsError e) {
            status = e.number;
            msg = e.getMessage();
        }
        c.params.get(0).value = c.returnStatus = status;
        c.params.get(1).value = msg;
    }

    private void run(String op, Rpc.Call c) throws TdsError, SQLException {
        if (op.equals("init")) return;
        if (op.equals("recover")) { c.params.get(3).value = recover(((Number) c.arg(2)).intValue()); return; }
        byte[] gid = TdsType.bin(c.arg(2)), bid = TdsType.bin(c.arg(3));
        String key = HexFormat.of().formatHex(gid) + "." + HexFormat.of().formatHex(bid);
        Branch b = branches.get(key);
        if (op.equals("start") && (((Number) c.arg(4)).intValue() & (TMJOIN | TMRESUME)) == 0) {
            if (b != null) throw new TdsError(XAER_DUPID, 16, "XAER_DUPID: the Xid is already in use");
            branches.put(key, b = new Branch(gid, bid, ByteBuffer.allocate(4).putInt(++cookies).array()));
        }
        if (b == null) throw new TdsError(XAER_NOTA, 16, "XAER_NOTA: unknown Xid");
        boolean detached = b.owner == null;
        switch (op) {
            case "start":
                if (!detached || b.prepared) throw proto(op);
                c.params.get(5).value = b.cookie;
                break;
            case "end":                                  // the TM request that follows detaches
                if (detached) throw proto(op);
                break;
            case "prepare":
                if (!detached) throw proto(op);
                b.prepared = true;
                break;
            case "commit": case "rollback":
                if (!detached || op.equals("commit") && !b.prepared) throw proto(op);
                for (Connection h2 : b.work.values()) {
                    if (op.equals("commit")) h2.commit(); else h2.rollback();
                    h2.close();
                }
                branches.remove(key);
                break;
            default:
                throw proto(op);
        }
    }

    private static TdsError proto(String op) { return new TdsError(XAER_PROTO, 16, "XAER_PROTO: " + op + " is not allowed in the branch's state"); }

    /** Records of 4-byte LE format id, gid length, bid length, gid, bid. */
    private byte[] recover(int flags) {
        TdsWriter w = new TdsWriter();
        w.raw = true;
        if ((flags & TMSTARTRSCAN) != 0) {
            for (Branch b : branches.values()) {
                if (!b.prepared) continue;
                w.i32(0); w.u8(b.gid.length); w.u8(b.bid.length); w.bytes(b.gid); w.bytes(b.bid);
            }
        }
        return w.finish();
    }

    /** Packet 14: request 1 (propagate) with a cookie enlists the session; with none it detaches. */
    private synchronized void transactionManager(Session s, byte[] p, TdsWriter out) throws TdsError, SQLException {
        TdsReader r = new TdsReader(p, 0);
        int request = r.u16();
        byte[] cookie = r.bytes(r.u16());
        if (request != 1) throw new TdsError(50000, 16, "The stand-in handles only the propagate request of packet 14.");
        Branch now = (Branch) s.ext.get("xa");
        if (cookie.length == 0) {
            if (now == null) return;
            now.work = s.swapConnections(now.home, now.homeTrancount);
            now.owner = null;
            now.home = null;
            s.ext.remove("xa");
            return;
        }
        Branch b = branches.values().stream().filter(x -> Arrays.equals(x.cookie, cookie)).findFirst().orElse(null);
        if (b == null || b.owner != null || b.prepared || now != null)
            throw new TdsError(50000, 16, "The distributed transaction cannot be joined: unknown cookie, or a session already works in it or this session in another.");
        b.homeTrancount = s.trancount;
        b.home = s.swapConnections(b.work, 1);
        b.owner = s;
        s.ext.put("xa", b);
    }
}
