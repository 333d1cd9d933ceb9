/*
 * Decodes the body of an environment-change token into one subclass per kind of change. parse
 * reads a type byte at the given offset, then passes the reader and the offset just past that byte
 * to the matching subclass constructor, which reads the rest itself. Each subclass reports its
 * kind through getType, while all of them share the packet type from getPacketType. A code with no
 * case, such as 14, ends in a JSQLException.
 */
package com.zallevia.jsql.tokenstream.envchange;

import com.zallevia.jsql.JSQLException;
import com.zallevia.jsql.buffer.IDataReader;
import com.zallevia.jsql.tokenstream.StreamPacket;

public abstract class EnvChange extends StreamPacket {
    /**
     * Type codes as they appear in the first byte of the body; 14 has no constant.
     */
    public static final byte DATABASE = 1;
    public static final byte LANGUAGE = 2;
    public static final byte CHARACTER_SET = 3;
    public static final byte PACKET_SIZE = 4;
    public static final byte UNICODE_DATA_SORTING_LOCAL_ID = 5;
    public static final byte UNICODE_DATA_SORTING_COMPARISON_FLAGS = 6;
    public static final byte SQL_COLLATION = 7;
    public static final byte BEGIN_TRANSACTION = 8;
    public static final byte COMMIT_TRANSACTION = 9;
    public static final byte ROLLBACK_TRANSACTION = 10;
    public static final byte ENLIST_DTC_TRANSACTION = 11;
    public static final byte DEFECT_TRANSACTION = 12;
    public static final byte REAL_TIME_LOG_SHIPPING = 13;
    public static final byte PROMOTE_TRANSACTION = 15;
    public static final byte TRANSACTION_MANAGER_ADDRESS = 16;
    public static final byte TRANSACTION_ENDED = 17;
    public static final byte RESET_CONNECTION = 18;
    public static final byte INSTANCE_NAME = 19;
    public static final byte ROUTING_INFORMATION = 20;

    public abstract byte getType();

    public static EnvChange parse(IDataReader data, long offset) throws
            JSQLException {
        // The post-increment reads the type at offset and then moves past it, so with offset 10
        // the type comes from byte 10 and the subclass starts at 11.
        byte type = data.readByte(offset++);
        switch (type) {
        case DATABASE:
            return new EnvChangeDatabase(data, offset);

        case LANGUAGE: // language
            return new EnvChangeLanguage(data, offset);

        case CHARACTER_SET: // charSet
            return new EnvChangeCharacterSet(data, offset);

        case PACKET_SIZE: // packetSize
            return new EnvChangePacketSize(data, offset);

        case UNICODE_DATA_SORTING_LOCAL_ID: // unicodeDataSortingLocalId
            return new EnvChangeUnicodeDataSortingLocalId(data, offset);

        case UNICODE_DATA_SORTING_COMPARISON_FLAGS: // unicodeDataSortingComparisonFlags
            return new EnvChangeUnicodeDataSortingComparisonFlags(data, offset);

        case SQL_COLLATION: // sqlCollation
            return new EnvChangeSQLCollation(data, offset);

        // These six codes share one class that keeps the type byte it is given, so getType still
        // tells them apart.
        case BEGIN_TRANSACTION: // beginTransaction
        case COMMIT_TRANSACTION: // commitTransaction
        case ROLLBACK_TRANSACTION: // rollbackTransaction
        case ENLIST_DTC_TRANSACTION: // enlistDTCTransaction
        case DEFECT_TRANSACTION: // defectTransaction
        case TRANSACTION_ENDED: // transactionEnded
            return new EnvChangeTransaction(type, data, offset);

        // For these five only the type is recorded; nothing after the type byte is read.
        case REAL_TIME_LOG_SHIPPING: // realTimeLogShipping
        case PROMOTE_TRANSACTION: // promoteTransaction
        case TRANSACTION_MANAGER_ADDRESS: // transactionManagerAddress
        case RESET_CONNECTION: // resetConnection
        case INSTANCE_NAME: // instanceName
            return new EnvChangeSimpleInfo(type);

        case ROUTING_INFORMATION: // routingInformation
            return new EnvChangeRouting(data, offset);

        default:
            throw new JSQLException("Unrecognized EnvChange token type: " + type);
        }
    }

    @Override
    public byte getPacketType() {
        // The cast is needed because 0xE3 is an int literal above Byte.MAX_VALUE; as a byte it
        // holds -29.
        return (byte) 0xE3;
    }
}
