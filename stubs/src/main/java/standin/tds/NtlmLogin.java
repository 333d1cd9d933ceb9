// Stand-in for Microsoft SQL Server, written only for testing the JSQLConnect driver; not part of the product.
package standin.tds;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

/**
 * NTLM login as SQL Server's integrated security answers it: a LOGIN7 with the integrated-security
 * bit (OptionFlags2 0x80) carries an NTLM negotiate message in its SSPI field; the reply is an SSPI
 * token (0xED) with an NTLM challenge, the client answers with packet type 17 (the NTLM
 * authenticate message), and its NTLM or NTLMv2 response is checked against the configured
 * password here (MS-NLMP algorithms) before the login completes, else error 18456.
 */
final class NtlmLogin {
    private static final byte[] SIGNATURE = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);

    record Pending(byte[] challenge, String database, int packetSize) {}

    static void install(TdsServer server) {
        PacketHandler sqlLogin = server.packetHandler(0x10);
        server.registerPacketHandler(0x10, (s, p, out) -> {
            if ((p[25] & 0x80) != 0) challenge(s, p, out); else sqlLogin.handle(s, p, out);
        });
        server.registerPacketHandler(0x11, NtlmLogin::authenticate);
    }

    /** LOGIN7 with an NTLM negotiate message: remembers the login, answers with the challenge. */
    private static void challenge(Session s, byte[] p, TdsWriter w) throws TdsError {
        int at = TdsReader.u16At(p, 78);
        if (TdsReader.u16At(p, 80) < 12 || !message(p, at, 1)) {
            s.closeAfterReply = true;
            throw new TdsError(18452, 1, 14, "Login failed. The login is from an untrusted domain and cannot be used with Integrated authentication.");
        }
        s.hostName = text(p, TdsReader.u16At(p, 36), 2 * TdsReader.u16At(p, 38));
        s.appName = text(p, TdsReader.u16At(p, 48), 2 * TdsReader.u16At(p, 50));
        String db = text(p, TdsReader.u16At(p, 68), 2 * TdsReader.u16At(p, 70));
        byte[] nonce = new byte[8];
        new SecureRandom().nextBytes(nonce);
        s.ext.put("ntlm", new Pending(nonce, db.isEmpty() ? "master" : db, TdsReader.i32At(p, 8)));
        byte[] name = TdsWriter.SERVER_NAME.getBytes(StandardCharsets.UTF_16LE);
        TdsWriter m = new TdsWriter();                    // the challenge (type 2) message
        m.bytes(SIGNATURE); m.i32(2);
        m.u16(name.length); m.u16(name.length); m.i32(56);                 // target name
        m.i32(0x00818205);                                 // UNICODE, REQUEST_TARGET, NTLM, ALWAYS_SIGN, TARGET_TYPE_DOMAIN, TARGET_INFO
        m.bytes(nonce); m.i64(0);
        int info = 2 * (4 + name.length) + 4;              // domain and computer name pairs, end of list
        m.u16(info); m.u16(info); m.i32(56 + name.length); // target information
        m.i64(0);                                          // version
        m.bytes(name);
        for (int id = 2; id >= 1; id--) { m.u16(id); m.u16(name.length); m.bytes(name); }
        m.i32(0);
        m.raw = true;
        byte[] challenge = m.finish();
        w.raw = true;
        w.u8(0xED); w.u16(challenge.length); w.bytes(challenge);
    }

    /** Packet type 17: the authenticate (type 3) message. */
    private static void authenticate(Session s, byte[] p, TdsWriter w) throws Exception {
        s.closeAfterReply = true;
        Pending login = (Pending) s.ext.remove("ntlm");
        if (login == null || !message(p, 0, 3)) throw new TdsError(18456, 1, 14, "Login failed: no NTLM exchange is under way.");
        byte[] nt = field(p, 20);
        String domain = new String(field(p, 28), StandardCharsets.UTF_16LE), user = new String(field(p, 36), StandardCharsets.UTF_16LE);
        if (!s.server.user.equalsIgnoreCase(user) || !valid(s.server.password, user, domain, login.challenge, nt))
            throw new TdsError(18456, 1, 14, "Login failed for user '" + domain + "\\" + user + "'.");
        s.user = user;
        s.completeLogin(login.database, login.packetSize, w);
    }

    /** NTLMv1 (24 bytes: DES of the challenge under the NT hash) or NTLMv2 (HMAC-MD5 proof + client blob). */
    static boolean valid(String password, String user, String domain, byte[] challenge, byte[] nt) throws GeneralSecurityException {
        byte[] ntHash = md4(password.getBytes(StandardCharsets.UTF_16LE));
        if (nt.length == 24) {
            byte[] key = java.util.Arrays.copyOf(ntHash, 21), expected = new byte[24];
            for (int i = 0; i < 3; i++) System.arraycopy(des(key, 7 * i, challenge), 0, expected, 8 * i, 8);
            return MessageDigest.isEqual(expected, nt);
        }
        if (nt.length <= 16) return false;
        byte[] v2Hash = hmac(ntHash, (user.toUpperCase(Locale.ROOT) + domain).getBytes(StandardCharsets.UTF_16LE));
        byte[] proof = java.util.Arrays.copyOf(nt, 16), blob = java.util.Arrays.copyOfRange(nt, 16, nt.length);
        byte[] data = java.util.Arrays.copyOf(challenge, 8 + blob.length);
        System.arraycopy(blob, 0, data, 8, blob.length);
        return MessageDigest.isEqual(hmac(v2Hash, data), proof);
    }

    private static boolean message(byte[] p, int at, int type) {
        return p.length >= at + 12 && java.util.Arrays.equals(p, at, at + 8, SIGNATURE, 0, 8) && TdsReader.i32At(p, at + 8) == type;
    }

    /** The payload of an NTLM security buffer (length, max length, offset) at position at. */
    private static byte[] field(byte[] p, int at) {
        int off = TdsReader.i32At(p, at + 4);
        return java.util.Arrays.copyOfRange(p, off, off + TdsReader.u16At(p, at));
    }

    private static String text(byte[] p, int off, int n) { return new String(p, off, n, StandardCharsets.UTF_16LE); }

    private static byte[] md4(byte[] b) {
        MD4Digest d = new MD4Digest();
        d.update(b, 0, b.length);
        byte[] h = new byte[16];
        d.doFinal(h, 0);
        return h;
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        return mac.doFinal(data);
    }

    /** DES of 8 bytes under a 56-bit key (7 bytes at off): each 7 key bits take the top of one key byte. */
    private static byte[] des(byte[] k, int off, byte[] data) throws GeneralSecurityException {
        long bits = 0;
        for (int i = 0; i < 7; i++) bits = bits << 8 | (k[off + i] & 0xFF);
        byte[] key = new byte[8];
        for (int i = 0; i < 8; i++) key[i] = (byte) ((bits >>> (49 - 7 * i)) << 1);
        Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        return c.doFinal(data, 0, 8);
    }
}
