package com.zallevia.jsql;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

/**
 * The NTLM challenge responses sent in the type-3 message of an NTLM login: LM and NTLM (DES of
 * the 8-byte server challenge under the LM or NT password hash), LMv2 and NTLMv2 (HMAC-MD5 under
 * the NTLMv2 hash of user and domain, with a client nonce, and for NTLMv2 the server's target
 * information).
 */
final class NTLMUtil {

	private static final byte[] LM_MAGIC = "KGS!@#$%".getBytes(StandardCharsets.US_ASCII);

	private NTLMUtil() {
	}

	static byte[] getLMResponse(String password, byte[] challenge) throws GeneralSecurityException {
		return desResponse(lmHash(password), challenge);
	}

	static byte[] getNTLMResponse(String password, byte[] challenge) throws GeneralSecurityException {
		return desResponse(ntlmHash(password), challenge);
	}

	static byte[] getLMv2Response(String domain, String user, String password, byte[] challenge, byte[] clientNonce)
			throws GeneralSecurityException {
		return v2Response(ntlmv2Hash(domain, user, password), challenge, clientNonce);
	}

	static byte[] getNTLMv2Response(String domain, String user, String password, byte[] challenge, byte[] targetInfo,
			byte[] clientNonce) throws GeneralSecurityException {
		if (targetInfo == null)
			targetInfo = new byte[0];
		// blob: signature, reserved, timestamp (100ns ticks since 1601), client nonce, reserved,
		// target information, reserved
		long ticks = (System.currentTimeMillis() + 11644473600000L) * 10000L;
		byte[] blob = new byte[28 + targetInfo.length + 4];
		blob[0] = 1;
		blob[1] = 1;
		for (int i = 0; i < 8; i++)
			blob[8 + i] = (byte) (ticks >>> (8 * i));
		System.arraycopy(clientNonce, 0, blob, 16, 8);
		System.arraycopy(targetInfo, 0, blob, 28, targetInfo.length);
		return v2Response(ntlmv2Hash(domain, user, password), challenge, blob);
	}

	static byte[] lmHash(String password) throws GeneralSecurityException {
		byte[] oem = password.toUpperCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII);
		byte[] key = new byte[14];
		System.arraycopy(oem, 0, key, 0, Math.min(oem.length, 14));
		byte[] hash = new byte[16];
		System.arraycopy(des(key, 0, LM_MAGIC), 0, hash, 0, 8);
		System.arraycopy(des(key, 7, LM_MAGIC), 0, hash, 8, 8);
		return hash;
	}

	static byte[] ntlmHash(String password) {
		byte[] unicode = password.getBytes(StandardCharsets.UTF_16LE);
		MD4Digest md4 = new MD4Digest();
		md4.update(unicode, 0, unicode.length);
		byte[] hash = new byte[16];
		md4.doFinal(hash, 0);
		return hash;
	}

	static byte[] ntlmv2Hash(String domain, String user, String password) throws GeneralSecurityException {
		byte[] identity = (user.toUpperCase(Locale.ROOT) + domain).getBytes(StandardCharsets.UTF_16LE);
		return hmacMD5(ntlmHash(password), identity);
	}

	/** HMAC-MD5 of challenge and data under the v2 hash, followed by the data. */
	private static byte[] v2Response(byte[] hash, byte[] challenge, byte[] data) throws GeneralSecurityException {
		byte[] message = new byte[challenge.length + data.length];
		System.arraycopy(challenge, 0, message, 0, challenge.length);
		System.arraycopy(data, 0, message, challenge.length, data.length);
		byte[] mac = hmacMD5(hash, message);
		byte[] response = new byte[mac.length + data.length];
		System.arraycopy(mac, 0, response, 0, mac.length);
		System.arraycopy(data, 0, response, mac.length, data.length);
		return response;
	}

	/** The 16-byte hash padded to 21 bytes, as three DES keys each encrypting the challenge. */
	private static byte[] desResponse(byte[] hash, byte[] challenge) throws GeneralSecurityException {
		byte[] key = new byte[21];
		System.arraycopy(hash, 0, key, 0, 16);
		byte[] response = new byte[24];
		for (int i = 0; i < 3; i++)
			System.arraycopy(des(key, i * 7, challenge), 0, response, i * 8, 8);
		return response;
	}

	private static byte[] hmacMD5(byte[] key, byte[] data) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(key, "HmacMD5"));
		return mac.doFinal(data);
	}

	/** DES/ECB of the first 8 bytes of data under the 7 key bytes at offset, spread to 8 bytes. */
	private static byte[] des(byte[] key7, int offset, byte[] data) throws GeneralSecurityException {
		byte[] k = new byte[8];
		k[0] = key7[offset];
		for (int i = 1; i < 7; i++)
			k[i] = (byte) (((key7[offset + i - 1] & 0xFF) << (8 - i)) | ((key7[offset + i] & 0xFF) >>> i));
		k[7] = (byte) ((key7[offset + 6] & 0xFF) << 1);
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DES"));
		byte[] block = new byte[8];
		System.arraycopy(data, 0, block, 0, 8);
		return cipher.doFinal(block);
	}
}
