/*
 * Holds one entry of a CEK table: two ids, a version, an eight-byte metadata version and a list of
 * EncryptionKey records. The entry is either assembled through the setters and addKey or parsed in
 * one pass from a TdsByteBuffer.
 */
package com.zallevia.jsql.tokenstream.encryption;

import com.zallevia.jsql.tokenstream.TdsByteBuffer;

import java.util.ArrayList;
import java.util.List;

public class CekTableEntry {
    private int databaseId;
    private int cekId;
    private int cekVersion;
    private byte[] cekMdVersion;
    private List<EncryptionKey> encryptionKeys;

    public CekTableEntry() {
        this.encryptionKeys = new ArrayList<>();
    }

    /**
     * Reads fields in wire order: the database id, the CEK id, the version, eight raw bytes, and
     * then an unsigned one-byte key count from 0 to 255. That many EncryptionKey records follow,
     * and each one consumes its own bytes from the same buffer.
     */
    public CekTableEntry(TdsByteBuffer in) {
        this.databaseId = in.readLongLE();
        this.cekId = in.readLongLE();
        this.cekVersion = in.readLongLE();
        this.cekMdVersion = in.read(8);
        int size = in.readByte() & 0xFF;
        if (size != 0) {
            encryptionKeys = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                encryptionKeys.add(new EncryptionKey(in));
            }
        }
    }

    public void addKey(EncryptionKey key) {
        encryptionKeys.add(key);
    }

    public List<EncryptionKey> getEncryptionKeys() {
        return encryptionKeys;
    }

    public void setDatabaseId(int databaseId) {
        this.databaseId = databaseId;
    }

    public int getDatabaseId() {
        return databaseId;
    }

    public void setCekId(int cekId) {
        this.cekId = cekId;
    }

    public int getCekId() {
        return cekId;
    }

    public void setCekVersion(int cekVersion) {
        this.cekVersion = cekVersion;
    }

    public int getCekVersion() {
        return cekVersion;
    }

    public void setCekMdVersion(byte[] cekMdVersion) {
        this.cekMdVersion = cekMdVersion;
    }

    public byte[] getCekMdVersion() {
        return cekMdVersion;
    }
}
