/*
 * Decodes a column-description stream from a byte buffer into the public columns field, one Column
 * per described column, and returns how many bytes it consumed so the caller can move its offset
 * on. processBytes is the entry point: a packet type byte of -0x60 hands off to
 * processV6ColumnNames, which reads only length-prefixed names, while every other type walks full
 * per-column descriptors. In that walk, tdsVersion decides whether the loop is bounded by a column
 * count or by a byte length, and which optional fields are present. Precision and scale not
 * supplied by the stream are filled in by defaultPrecision and defaultScale.
 */
package com.zallevia.jsql;

/**
 * Process columns stream
 *
 */
public final class StreamColumns implements StreamPacket {

    /**
     *  Columns information
     */
    public Columns columns;

    /**
     * Packet byte descriptor
     */
    public int packetType = -127; // 0x81;

    /**
     * Creates an empty columns stream
     */
    StreamColumns() {
    }

    /**
     * Convert binary stream to TDS 6 column names
     * @param con JSQL connection
     * @param data TDS Data
     * @param nIndex Offset into TDS data buffer
     * @return Number of bytes used by stream column names
     */
    private final int processV6ColumnNames(JSQLConnection con, byte[] data, int nIndex) {
        // Walks from offset 0 to the end of data; each name is one unsigned length byte followed
        // by that many bytes, decoded with the platform default charset, so bytes 2,'i','d' yield
        // "id" and leave n at 3.
        int totalLen = data.length;
        int n = 0;
        int nCols = 0;
        java.util.ArrayList vNames = new java.util.ArrayList();
        String colName = null;
        while (n < totalLen) {
            int colNameLen = data[n] & 0xff;
            n++;
            byte[] bName = new byte[colNameLen];
            System.arraycopy(data, n, bName, 0, colNameLen);
            colName = new String(bName);
            n += colNameLen;
            vNames.add(colName);
            nCols++;
        }
        // Names are gathered in a list first because the column count is only known once the whole
        // buffer has been read.
        columns = new Columns(nCols);
        for (int i = 0; i < nCols; i++) {
            columns.column[i] = new Column((String) vNames.get(i));
        }
        return n;
    }

    /** Default scale for the stream type */
    private int defaultScale(int nStreamType, int displaySize) {
        // Each test checks one type code and no code appears twice, so at most one assignment
        // wins; any type not listed keeps scale 0, and for type 111 a display size of 4 gives 0
        // while any other size gives 3.
        int scale = 0;
        //scale
        if (nStreamType == 60) {
            scale = 4;
        }
        if (nStreamType == 122) {
            scale = 4;
        }
        if (nStreamType == 110) {
            scale = 4;
        }
        if (nStreamType == 58) {
            scale = 0;
        }
        if (nStreamType == 61) {
            scale = 3;
        }
        if (nStreamType == 111) { 
            if(displaySize == 4){
                scale = 0;
            }
            else{
                scale = 3;
            }
        }
        return scale;
    }

    /** Default precision for the stream type */
    private int defaultPrecision(int nStreamType, int displaySize) {
        // Falls through a chain of independent tests on the type code, with a later match
        // overwriting an earlier one; types not listed return 0.
        int precision = 0;
        if ((nStreamType == 104) || (nStreamType == 50)) {
            precision = 1;
        }
        if (nStreamType == 127) {
            precision = 0;
        }
        if (nStreamType == 56) {
            precision = 10;
        }
        if (nStreamType == 52) {
            precision = 5;
        }
        if (nStreamType == 48) {
            precision = 3;
        }
        //catch intn and set precision accordingly
        if (nStreamType == 38) {
            if (displaySize == 4) {
                precision = 10;
            }
            if (displaySize == 2) {
                precision = 5;
            }
            if (displaySize == 1) {
                precision = 3;
            }
        }
        if (nStreamType == 60) {
            precision = 19;
        }
        if (nStreamType == 122) {
            precision = 10;
        }
        if (nStreamType == 110) {
            precision = 19;
            if (displaySize == 4) {
                precision = 10;
            }
        }
        // Type 109 with display size 4 gives 24; type 109 with any other size, and type 62 at
        // every size, give 53.
        if ((nStreamType == 109) || (nStreamType == 62)) {
            if ((nStreamType == 109) && (displaySize == 4)) {
                precision = 24;
            } else {
                precision = 53;
            }
        }
        if ((nStreamType == 16) || (nStreamType == 59)) {
            precision = 24;
        }
        if ((nStreamType == 16) || (nStreamType == 59)) {
            precision = 24;
        }
        if ((nStreamType == 58)) {
            precision = 16;
        }

        if (nStreamType == 61) {
            precision = 23;
        }

        if (nStreamType == 111) {
            if (displaySize == 4) {
                precision = 16;
            }
            else {
                precision = 23;
            }
        }

        // Halves the byte length, so a display size of 100 gives a precision of 50 characters.
        if( nStreamType == 239 || nStreamType == 231){
            precision = displaySize/2;
        }

        if (nStreamType == 34 || nStreamType == 35) {
            precision = Integer.MAX_VALUE;
        }

        return precision;
    }

    /**
     * Decodes the columns stream
     * @param bPacketType Packet type descriptor (first byte of packet)
     * @param con JSQL connection
     * @param bData Byte array containing binary stream columns information
     * @param nIndex Offset into byte array of bData
     * @param tdsVersion TDS version
     * @return Number of bytes used by the columns stream
     * @throws JSQLException
     */
    public final int processBytes(byte bPacketType, JSQLConnection con, byte[] bData, int nIndex, int tdsVersion ) throws JSQLException {
        // columns stream for TDS 6
        if (bPacketType == -0x60) {
            return processV6ColumnNames(con, bData, nIndex);
        }

        StringBuffer sbName = new StringBuffer();
        int precision = 0;
        int scale = 0;
        int totalLen = 0;
        int numColumns = 0;
        int nTotColumns = 0;
        int nStreamType;
        String tableName = "";
        int n = nIndex;
        java.util.ArrayList vInfo = null;
        vInfo = new java.util.ArrayList();
        // The two header bytes hold a column count from version 112 up and a byte length below it,
        // and the loop condition chooses the matching bound; with nIndex 10 and a length of 20,
        // the loop runs while n is below 30, starting at 12.
        if(tdsVersion >= 112)
            nTotColumns = Util.readShort(bData, n);
        else
            totalLen = Util.readShort(bData, n);
        n += 2;

        String sName = null;

        while ( (tdsVersion >= 112 ? numColumns<nTotColumns : n < nIndex + totalLen)){
            // Reset for each column so that the zero checks further down see only values read for
            // this column.
            precision = scale = 0;
            boolean bDone;
            sName = null;
            // TDS7.0 column descriptor
            byte flag0 = bData[n];
            n++;
            byte flag1 = bData[n];
            n++;
            byte flag2 = bData[ n++];

            byte flag3 = bData[n++];
            if(tdsVersion >= 114) {
                byte flag4 = bData[n++];
                byte flag5 = bData[n++];
            }
            nStreamType = 0xff & bData[n];
            n++;

            // Below version 112 the raw code is mapped first, so every comparison that follows
            // works on mapped codes.
            if(tdsVersion < 112)
                nStreamType = DataTypes.fromV6StreamType(nStreamType);

            int displaySize = 0;
            bDone = false;
            // For these three types, four bytes are skipped (five more for 35 and 99 from version
            // 113), then a short gives a table-name length in characters, each read as two bytes;
            // bDone stops the generic length read below.
            if(nStreamType == 35 || nStreamType == 34 || nStreamType == 99){
                n += 4;
                if(tdsVersion >= 113) {
                    if(nStreamType == 35 || nStreamType == 99){
                        n += 5;
                    }
                }
                int tableNameLen = 0;
                tableNameLen = Util.readShort(bData, n);
                n += 2;
                StringBuffer sbTableName = new StringBuffer();
                for (int j = 0; j < tableNameLen; j++) {
                    sbTableName.append((char) Util.readShort(bData, n));
                    n += 2;
                }
                tableName = new String(sbTableName);
                displaySize = 0; // 7.1 - ignore byte length for text
                bDone = true;
            } else {
                tableName = "";
            }

            if ( nStreamType == 98 ) {
                JSQLException.makeFromDriverError( con, null, "Data type 'variant' not supported", null, false);
            }

            // For types 106 and 108, a size byte is followed by precision and scale bytes, and
            // bDone prevents a second length read.
            if (nStreamType == 106 || nStreamType == 108) {
                displaySize = bData[n];
                if(nStreamType != 38 || displaySize == 8){
                    n++;
                    precision = bData[n];
                    n++;

                    scale = bData[n];
                    n++;
                    bDone = true;
                }
            }


            // Fixed-length types take their size from the type table; the rest read a one- or
            // two-byte length prefix whose width comes from getStreamLengthSize.
            if (!bDone) {
                if (DataTypes.isFixedLength(con, nStreamType, tdsVersion)) {
                    displaySize = DataTypes.getStreamByteLength(nStreamType);
                } else {

                    int nLenBytes = DataTypes.getStreamLengthSize(nStreamType, tdsVersion);

                    if (nLenBytes == 2) {
                        displaySize = Util.readShort(bData, n);
                        n += 2;
                    } else {
                        // Avoid sign extension
                        displaySize = (bData[n] & 0xff);
                        n++;
                    }

                }
            }



            // A zero here means nothing was read from the stream, so the type default is applied;
            // a value that really is zero also gets the default.
            if(precision == 0) {
                precision = defaultPrecision(nStreamType, displaySize);
            }

            if(scale == 0) {
                scale = defaultScale(nStreamType, displaySize);
            }

            if(tdsVersion >= 112){
                // next byte is length of the string
                int nNameLen;
                // From version 113 these four types carry five extra bytes before the name, which
                // are skipped.
                if(tdsVersion >= 113){
                    if(nStreamType == 175 || nStreamType == 167 || nStreamType == 239 || nStreamType == 231){
                        n += 5;
                    }
                }
                // The name length counts characters, each read as two bytes, so a three-character
                // name advances n by 1 + 6 = 7.
                nNameLen = bData[n] & 0xff;
                n++;
                sbName.setLength(0);
                for (int j = 0; j < nNameLen; j++) {
                    sbName.append((char) Util.readShort(bData, n));
                    n += 2;
                }
                sName = new String(sbName);
            }

            // Below version 112 no name is read, so sName stays null.
            Column c = new Column(sName, nStreamType, displaySize, precision, tableName, scale, flag0, flag1, flag2, flag3);

            vInfo.add(c);
            numColumns++;

        }
        columns = new Columns(numColumns);
        for (int i = 0; i < numColumns; i++) {
            columns.column[i] = (Column) vInfo.get(i);
        }
        // Number of bytes consumed by the stream
        return  n - nIndex;
    }
}
