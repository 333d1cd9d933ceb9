/*
 * Describes how one encrypted column is protected: its user type, its TypeInfo, the algorithm id
 * or name, the EncryptionType, the normalization rule version and the CekTableEntry it refers to.
 * It is built either from explicit values or by parsing a TdsByteBuffer against a CekTable. The
 * EncryptionAlgorithm and EncryptionKey fields start null and are filled later through the
 * setters; isAlgorithmInitialized reports whether the algorithm has been set.
 */
package com.zallevia.jsql.tokenstream.encryption;

import com.zallevia.jsql.JSQLException;
import com.zallevia.jsql.tokenstream.TdsByteBuffer;
import com.zallevia.jsql.tokenstream.TypeInfo;
import com.zallevia.jsql.tokenstream.encryption.security.EncryptionAlgorithm;

public class CryptoMetadata {
    private int userType;
    private TypeInfo typeInfo;
    private byte algorithmId;
    private String algorithmName;
    private EncryptionType encryptionType;
    private byte normalizationRuleVersion;
    private CekTableEntry cekTableEntry;
    private EncryptionAlgorithm encryptionAlgorithm;
    private EncryptionKey encryptionKey;

    public CryptoMetadata(CekTableEntry cekTableEntry, byte algorithmId, EncryptionType encryptionType, byte normalizationRuleVersion) {
        this.cekTableEntry = cekTableEntry;
        this.algorithmId = algorithmId;
        this.encryptionType = encryptionType;
        this.normalizationRuleVersion = normalizationRuleVersion;
    }

    /**
     * The two-byte ordinal is present only when a CekTable is supplied, so passing null changes
     * which bytes are consumed. The ordinal is read first but resolved through getEntry only after
     * the remaining fields.
     */
    public CryptoMetadata(TdsByteBuffer in, CekTable cekTable) throws JSQLException {
        int ordinal = 0;
        if (cekTable != null) {
            ordinal = in.readUShortLE();
        }
        this.userType = in.readLongLE();
        this.typeInfo = new TypeInfo(in);
        // An algorithm id of 0 is followed by a name string; any other id carries no name, and
        // algorithmName stays null.
        this.algorithmId = (byte) (in.readByte() & 0xFF);
        if (this.algorithmId == 0) {
            this.algorithmName = in.readUSVarchar();
        }
        // EncryptionType.of throws JSQLException for any byte other than 0, 1 or 2, and this
        // aborts the whole parse.
        this.encryptionType = EncryptionType.of((byte) (in.readByte() & 0xFF));
        this.normalizationRuleVersion = (byte) (in.readByte() & 0xFF);
        if (cekTable != null) {
            this.cekTableEntry = cekTable.getEntry(ordinal);
        }
    }

    public TypeInfo getTypeInfo() {
        return typeInfo;
    }

    public byte getAlgorithmId() {
        return algorithmId;
    }

    public String getAlgorithmName() {
        return algorithmName;
    }

    public EncryptionType getEncryptionType() {
        return encryptionType;
    }

    public boolean isAlgorithmInitialized() {
        return encryptionAlgorithm != null;
    }

    public EncryptionAlgorithm getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public void setEncryptionAlgorithm(EncryptionAlgorithm encryptionAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    public EncryptionKey getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(EncryptionKey encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public CekTableEntry getCekTableEntry() {
        return cekTableEntry;
    }

    public byte getNormalizationRuleVersion() {
        return normalizationRuleVersion;
    }
}
