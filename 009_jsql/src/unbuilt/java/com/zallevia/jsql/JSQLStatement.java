package com.zallevia.jsql;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * A SQL statement sent to the server as a language command, optionally
 * navigated through a server side cursor.
 */
public class JSQLStatement extends IOBuffer implements Statement {
   /**
    * states of the tokens awaited in a reply
    */
   protected ParamState[] paramStates;
   /**
    * array packets to hold parameter values
    */
   protected DataValue[] paramValues;
   /**
    * array packets to hold updated values
    */
   protected DataValue[] updateValues;
   /**
    * array to hold batched updates
    */
   protected ArrayList batchStatements;
   /**
    * JSQLConnection associated with this statement
    */
   protected JSQLConnection connection;
   /**
    * Query timeout in seconds
    */
   protected int queryTimeout;
   private final boolean caseEnabled = false;
   /**
    * associated result set
    */
   protected ResultSet resultSet;
   /**
    * associated result set meta data
    */
   private ResultSetMetaData resultSetMeta;
   /**
    * character set of records
    */
   protected String charset;
   /**
    * This flag indicates that the current row explicit fetch has already been sent
    */
   boolean sentFetch;
   /**
    * escape processing flag
    */
   private boolean escapeProcessing;
   /**
    * update count of the current result
    */
   protected int updateCount;
   /**
    * Maximum size of returned character columns
    */
   private int maxFieldSize;
   /**
    * maximum number of rows of a result set
    */
   private int maxRows;
   /**
    * Concurrency type to be applied to result set
    */
   public int concurrency;
   /**
    * Type of the returned result set
    */
   public int resultSetType;
   /**
    * Server cursor identifier returned from sp_cursoropen
    */
   protected int cursorId;
   /**
    * flag to indicate to use a server cursor for navigation
    */
   public boolean serverCursor;
   /**
    * count of the number of rows in current result set
    */
   protected int rowCount;
   /**
    * position of the buffered rows, or BEFORE_FIRST / AFTER_LAST
    */
   protected int fetchState;
   /**
    * constant to indicate position before first row
    */
   public static final int BEFORE_FIRST = -99;
   /**
    * constant to indicate position after last row
    */
   public static final int AFTER_LAST = -98;
   /**
    * Last row number reached if progressively reading row sequentially
    */
   protected int currentRow;
   /**
    * current row has passed beyond end/ before start
    */
   protected static final int NO_ROW = -99;
   /**
    * Server cursor block fetch count for server cursors
    */
   protected int fetchSize;
   /**
    * Reached the end of the results
    */
   public boolean endOfResults;
   /**
    * fetch first server cursor row
    */
   protected static final int FETCH_FIRST = 1;
   /**
    * fetch next server cursor row
    */
   protected static final int FETCH_NEXT = 2;
   /**
    * fetch previous server cursor row
    */
   protected static final int FETCH_PREVIOUS = 4;
   /**
    * fetch last server cursor row
    */
   protected static final int FETCH_LAST = 8;
   /**
    * fetch row specified by rownumber
    */
   protected static final int FETCH_ABSOLUTE = 16;
   /**
    * fetch row specified by relative displacement from current
    */
   protected static final int FETCH_RELATIVE = 32;
   /**
    * Unset value for integer fetch row
    */
   public static final int UNSET = -1;
   /**
    * Column descriptions for current result set
    */
   public ColumnArray columns;
   protected boolean resultsReady;
   protected int defaultFetchSize = 1000;
   protected boolean closed;
   /**
    * flag if Rpc parameters are used
    */
   protected boolean sendRpc;
   /**
    * vector of literal lengths for columns of fixed length
    */
   private int[] fixedLengths;
   /**
    * vector of size field lengths(bytes) for columns of variable length
    */
   private int[] lengthSizes;
   /**
    * current read position
    */
   private int readPos;
   /**
    * position of last byte of column value
    */
   private int rowEnd;
   /**
    * count of rows scanned/skipped in relative move
    */
   private int scanCount;
   /**
    * flag that last value read was NULL
    */
   public boolean lastWasNull;
   /**
    * current statement count
    */
   static int instanceCount;
   /**
    * current statement number
    */
   int instanceId;
   /**
    * flag indicating if select @@IDENTITY has been requested
    */
   public boolean identityRequested;
   /**
    * place to keep last select @@IDENTITY result set
    */
   private ResultSet identityResult;
   /**
    * keep text of SQL text for cursor updates
    */
   private String sqlText;
   /**
    * keep name of table for cursor row inserts
    */
   private String fromTable;
   /**
    * integer value of the last getObject call that returned it without boxing
    */
   public int lastIntValue;
   private final int BLOCK_SIZE = 4096;
   /**
    * For readRow these arrays hold one entry per column of the current row. After indexRowset they
    * hold one entry per column of every buffered row, laid out row after row.
    */
   public int[] colLengths;
   public int[] colOffsets;
   public boolean[] colNulls;
   // keep this work array now to use in getObject for Unicode
   private char[] charBuf;

   /**
    * A bare statement with a 1-byte buffer, no connection and no server cursor.
    */
   public JSQLStatement() {
      super(1, false);
      this.serverCursor = false;
   }

   public JSQLStatement(
      JSQLConnection conn,
      PacketSocket dispatcher,
      int resultSetType,
      int concurrency,
      String charsetName,
      boolean useUnicode)
      throws JSQLException {
      super(4096, conn.isLogging());
      instanceId = instanceCount++;
      this.connection = conn;
      this.dispatcher = dispatcher;

      this.resultSetType = resultSetType;
      this.concurrency = concurrency;
      this.fetchSize = 100;
      this.lastWasNull = false;
      this.closed = false;
      this.charset = charsetName;
      this.useUnicode = useUnicode;

      // Five token states are kept; the replies in this class await at most four at a time.
      paramStates = new ParamState[5];
      for (int i = 0; i < 5; i++) {
         paramStates[i] = new ParamState();
      }

      // Setup flag if this will need to use cursors for navigation
      this.serverCursor = false;
      // A server cursor is used only when both type and concurrency are set and are not
      // forward-only read-only. Callable statements are excluded because the sp_cursoropen and
      // sp_cursorfetch calls below run through JSQLCallableStatement with this statement's type
      // and concurrency.
      if (this.resultSetType != UNSET
         && this.concurrency != UNSET
         && (this.resultSetType != ResultSet.TYPE_FORWARD_ONLY
            || this.concurrency != ResultSet.CONCUR_READ_ONLY)
         && !(this instanceof JSQLCallableStatement)) {
         this.serverCursor = true;
      }
   }

   /**
    * Column indexes are 1-based. A server cursor allows one index past the described columns.
    * Range checks come before the no-current-row check, so a bad index is reported even when there
    * is no row.
    */
   private final void checkColumnIndex(int index) throws JSQLException {
      int maxIndex = columns.columns.length;
      if (serverCursor) {
         maxIndex++;
      }
      if (index < 1) {
         throw new JSQLException(
            connection,
            "Invalid column index: " + index + ". Minimum index is 1",
            false);
      }
      if (index > maxIndex) {
         throw new JSQLException(
            connection,
            "Invalid column index: " + index + ". Maximum index is:" + maxIndex,
            false);
      }

      if (currentRow == JSQLStatement.NO_ROW) {
         throw new JSQLException(
            connection,
            "Result set has no current row",
            false);
      }
   }

   // Locate the column values of the row at readPos
   public final boolean readRow() throws JSQLException {

      int filePos = readPos;
      if (filePos >= dataLength) {
         // unexpected end of data
         return false;
      }
      if (buffer[filePos++] != (byte)0xd1) { // row token
         return false;
      }

      int columnCount = columns.columns.length; // columns in result set
      // loop once per column
      for (int count = 0; count < columnCount; count++) {
         int dataType = columns.columns[count].columnType;
         // text, image and ntext values start with a text pointer
         if (dataType == 35 || dataType == 34 || dataType == 99) {
            byte textPtrSize = buffer[filePos];
            filePos++;
            // A zero text pointer size means the value is NULL, and no pointer, timestamp or
            // length field follows, so the next column starts right after this byte.
            if (textPtrSize == 0) {
               colLengths[count] = 0;
               colNulls[count] = true;
               colOffsets[count] = filePos;
               continue;
            }
            filePos += 24; // skip text pointer and timestamp
         }

         int columnSize = fixedLengths[count];
         boolean containsAllFF = true;
         int sizeBytes = 0;
         if (columnSize == 0) {
            // variable length - get length field
            sizeBytes = lengthSizes[count];
            if (sizeBytes != 1) {
               int nShifter = 0;
               for (int j = 0; j < sizeBytes; j++) {
                  byte nValue = buffer[filePos++];
                  if (nValue != (byte)0xff) {
                     containsAllFF = false;
                  }
                  // Length fields are little-endian. With a 2-byte field holding 0x10 0x02, the
                  // length is 0x10 + (0x02 << 8) = 528 bytes.
                  columnSize += (((0x00 | (0xff & nValue)) << nShifter));
                  nShifter += 8;
               }
            } else {
               columnSize = (0xff & buffer[filePos++]);
            }
         }
         colLengths[count] = columnSize;
         colOffsets[count] = filePos;

         colNulls[count] = false;
         // NULL rules: without Unicode, every zero length is NULL. With Unicode, a 2-byte length
         // is NULL only when it is 0xffff, so an empty string stays empty. A 4-byte length is
         // never NULL by its length. Any other length size is NULL when zero.
         if (!useUnicode) {
            colNulls[count] = (columnSize == 0);
         } else if (sizeBytes == 2) {
            // a length of 0xffff marks NULL
            if (containsAllFF) {
               colNulls[count] = true;
               columnSize = 0;
            }
         } else if (sizeBytes != 4) {
            colNulls[count] = (columnSize == 0);
         }
         filePos += columnSize;
      }
      // rowEnd is the last byte of this row, so the next row or the terminating token begins at
      // rowEnd + 1.
      rowEnd = filePos - 1; // point to next row or terminator
      return true;
   }

   /**
    * row is a 0-based index into the rows now in the buffer. A row after currentRow is reached by
    * scanning on from readPos. Any other row, or any row when there is no current row, restarts
    * from readIndex. On failure scanCount holds how many rows were passed, and relative() uses
    * that count.
    */
   private final boolean seekRow(int row) throws JSQLException {
      int skipCount;
      if (row < 0) {
         throw new JSQLException(
            connection,
            "Invalid row to find:" + row,
            true);
      }

      if ((currentRow == JSQLStatement.NO_ROW) || (row <= currentRow)) {
         readPos = readIndex;
         skipCount = row;
      } else {
         // Example: currentRow 3 and row 5 give skipCount 1. Row 4 is read and passed, and row 5
         // is read and returned.
         skipCount = row - currentRow - 1;
      }

      scanCount = 0;
      while (readRow()) {
         // readPos is advanced before the check, so after a hit it already points past the found
         // row while the col arrays still describe that row.
         readPos = rowEnd + 1;
         if (scanCount >= skipCount) {
            return true;
         }
         scanCount++;
      }
      return false;
   }

   /**
    * A server cursor keeps the count reported by the server. Otherwise the buffered rows are
    * counted once, and the count is cached until setupRowset resets it to -1. readPos and rowEnd
    * are restored after the scan.
    */
   public final int getRowCount() throws JSQLException {
      if (serverCursor || (rowCount >= 0)) {
         return rowCount;
      }

      int oldReadPtr = readPos;
      int oldRowEnd = rowEnd;

      readPos = readIndex;
      rowCount = 0;
      while (readRow()) {
         readPos = rowEnd + 1;
         rowCount++;
      }
      readPos = oldReadPtr;
      rowEnd = oldRowEnd;
      return rowCount;
   }

   public final Object getObject(int columnIndex, int requestedType)
      throws JSQLException {

      lastWasNull = false;
      lastIntValue = 0;
      checkColumnIndex(columnIndex);

      int column = columnIndex - 1;
      if (colNulls[column]) {
         lastWasNull = true;
         return null;
      }

      int colLengia = colLengths[column];
      int filePos = colOffsets[column];

      int type = columns.columns[columnIndex - 1].nativeType;
      boolean noticeType = false;
      // Types.NULL asks for the column's own JDBC type. noticeType then turns off the lastIntValue
      // shortcut, so such a caller always gets an object.
      if (requestedType == java.sql.Types.NULL) { // JDBC type not specified explicitly by the caller
         requestedType = ColumnTypes.jdbcTypeOf(connection, type);
         noticeType = true;
      }

      // character and text types
      if (type == 175
         || type == 167
         || type == 35
         || type == 239
         || type == 99
         || type == 231) {
         // a single blank varchar is returned as NULL when not using Unicode
         if (
            (!useUnicode)
               && (type == 167)
               && (colLengia == 1)
               && (buffer[filePos] == (byte)0x20)) {
            lastWasNull = true;
            return null;
         }

         if (requestedType == java.sql.Types.BINARY) {
            byte[] value = new byte[colLengia];
            System.arraycopy(buffer, filePos, value, 0, colLengia);
            return value;
         } else if (requestedType == java.sql.Types.BIT) {
            if (colLengia == 0) {
               return new Boolean(false);
            }
            if (buffer[filePos] == '1') {
               return new Boolean(true);
            } else {
               return new Boolean(false);
            }
         } else if (requestedType == java.sql.Types.TIMESTAMP) {
            byte[] value = new byte[colLengia];
            System.arraycopy(buffer, filePos, value, 0, colLengia);
            String lastValue = new String(value);
            // Timestamp.valueOf needs a fraction and a date. A time-only text such as "12:30:00"
            // becomes "1970-01-01 12:30:00.0".
            lastValue = lastValue.trim();
            if (lastValue.indexOf(':') < 0) {
               lastValue = lastValue + " 00:00:00";
            }
            if (lastValue.indexOf('.') < 0) {
               lastValue = lastValue + ".0";
            }
            if (lastValue.indexOf('-') < 0) {
               lastValue = "1970-01-01 " + lastValue.trim();
            }
            return Timestamp.valueOf(lastValue);
         }

         String lastValue = null;
         if (
            type == 239
               || type == 231
               || type == 99) {
            // little-endian UTF-16 characters
            int count = colLengia / 2;
            // charBuf is reused across calls and only replaced when too small. The String
            // constructor copies the chars, so later reuse does not change returned values.
            if (charBuf == null || count > charBuf.length) {
               charBuf = new char[count];
            }
            for (int j = 0; j < count; j++) {
               byte lo = buffer[filePos++];
               byte hi = buffer[filePos++];
               // Two bytes per character, low byte first. Example: 0x41 0x00 is 'A'.
               charBuf[j] = (char)(((0x00 | (0xff & hi)) << 8) + (0x00 | (0xff & lo)));
            }
            lastValue = new String(charBuf, 0, count);
         } else {
            if (charset == null) {
               // With no charset set, bytes are decoded with the platform default charset.
               lastValue = new String(buffer, filePos, colLengia);
            } else {
               try {
                  lastValue = new String(buffer, filePos, colLengia, charset);
               } catch (UnsupportedEncodingException ex) {
                  throw new JSQLException(connection, charset + " " + ex.toString(), false);
               }
            }
         }
         if (requestedType == java.sql.Types.CHAR) {
            return lastValue;
         }
         if (requestedType == java.sql.Types.VARCHAR) {
            return lastValue;
         }
         if (requestedType == java.sql.Types.LONGVARCHAR) {
            return lastValue;
         }

         // Text columns are converted to numbers after trimming, and a parse failure becomes a
         // JSQLException. Any other requested type falls through to the conversion error at the
         // end.
         try {
            if (requestedType == java.sql.Types.INTEGER) {
               return new Integer(lastValue.trim());
            }
            if (requestedType == java.sql.Types.SMALLINT || requestedType == java.sql.Types.TINYINT) {
               return new Short(lastValue.trim());
            }
            if (requestedType == java.sql.Types.BIGINT) {
               return new BigInteger(lastValue.trim());
            }
            if (requestedType == java.sql.Types.DECIMAL || requestedType == java.sql.Types.NUMERIC) {
               return new BigDecimal(lastValue.trim());
            }
            if (requestedType == java.sql.Types.FLOAT) {
               return new Float(lastValue.trim());
            }
            if (requestedType == java.sql.Types.DOUBLE) {
               return new Double(lastValue.trim());
            }
         } catch (NumberFormatException ex) {
            throw new JSQLException(connection, ex.toString(), false);
         }
      }

      // bit
      if (type == 104) {
         if (requestedType == java.sql.Types.BIT) {
            // Any nonzero byte is true.
            if (buffer[filePos] == 0) {
               return new Boolean(false);
            } else {
               return new Boolean(true);
            }
         }

         int bitPiece0 = (buffer[filePos++] & 0xff);
         int bitPiece1 = 0;
         int bitPiece2 = 0;
         int bitPiece3 = 0;

         Object value = convertInteger(new Integer((bitPiece3 | bitPiece2 | bitPiece1 | bitPiece0)), requestedType, 1, bitPiece0, bitPiece1, bitPiece2, bitPiece3);
         if (value != null) {
            return value;
         }
      }

      // nullable 1, 2 or 4 byte integer
      if (type == 38) {
         // Little-endian integer. Example: bytes 0x01 0x00 0x00 0x80 give 0x80000001, which
         // is -2147483647.
         int intPiece0 = (buffer[filePos++] & 0xff);
         int intPiece1 = 0;
         int intPiece2 = 0;
         int intPiece3 = 0;
         if (colLengia == 2) {
            // a 2 byte value is signed
            intPiece1 = buffer[filePos++] << 8;
         } else if (colLengia != 1) {
            intPiece1 = ((buffer[filePos++] & 0xff)) << 8;
            intPiece2 = ((buffer[filePos++] & 0xff)) << 16;
            intPiece3 = ((buffer[filePos++] & 0xff)) << 24;
         }

         // setInt/getInt - optimization
         if (!noticeType && (requestedType == java.sql.Types.INTEGER || requestedType == java.sql.Types.SMALLINT || requestedType == java.sql.Types.TINYINT)) {
            lastIntValue = (intPiece3 | intPiece2 | intPiece1 | intPiece0);
            return null;
         }

         Object value = convertInteger(new Integer((intPiece3 | intPiece2 | intPiece1 | intPiece0)), requestedType, colLengia, intPiece0, intPiece1, intPiece2, intPiece3);
         if (value != null) {
            return value;
         }
      }

      // 2 byte integer
      if (type == 11) {
         int shortPiece0 = (buffer[filePos++] & 0xff);
         int shortPiece1 = ((buffer[filePos++] & 0xff)) << 8;
         int shortPiece2 = 0;
         int shortPiece3 = 0;

         // setInt/getInt - optimization
         if (!noticeType && (requestedType == java.sql.Types.INTEGER || requestedType == java.sql.Types.SMALLINT || requestedType == java.sql.Types.TINYINT)) {
            // The cast to short sign-extends. Example: bytes 0xff 0xff give -1, not 65535.
            lastIntValue = (short)(shortPiece1 | shortPiece0);
            return null;
         }

         Short shortValue = new Short((short)(shortPiece0 | shortPiece1));

         Object value = convertInteger(new Integer(shortValue.intValue()), requestedType, 2, shortPiece0, shortPiece1, shortPiece2, shortPiece3);
         if (value != null) {
            return value;
         }
      }

      // 1 byte integer
      if (type == 10) {
         int tinyPiece0 = (buffer[filePos++] & 0xff);
         int tinyPiece1 = 0;
         int tinyPiece2 = 0;
         int tinyPiece3 = 0;

         // setInt/getInt - optimization
         if (!noticeType && (requestedType == java.sql.Types.INTEGER || requestedType == java.sql.Types.SMALLINT || requestedType == java.sql.Types.TINYINT)) {
            // One-byte integers are unsigned here, 0 to 255.
            lastIntValue = (tinyPiece1 | tinyPiece0);
            return null;
         }

         Short shortValue = new Short((short)(tinyPiece0 | tinyPiece1));

         Object value = convertInteger(new Integer(shortValue.intValue()), requestedType, 1, tinyPiece0, tinyPiece1, tinyPiece2, tinyPiece3);
         if (value != null) {
            return value;
         }
      }

      // decimal, numeric and money types
      if (type == 106
         || type == 108
         || type == 110
         || type == 14) {
         BigDecimal moneyValue = null;
         if (type == 106 || type == 108) {
            moneyValue = DataTypes.bytesToBigDecimal(buffer, filePos, colLengia, columns.columns[columnIndex - 1].scale);
         } else {
            moneyValue = DataTypes.moneyBytesToBigDecimal(connection, buffer, filePos, colLengia);
         }
         // DECIMAL and NUMERIC keep the column scale. Integer targets go through intValue(), which
         // drops the fraction and keeps only the low 32 bits.
         if (requestedType == java.sql.Types.DECIMAL || requestedType == java.sql.Types.NUMERIC) {
            return moneyValue;
         }
         if (requestedType == java.sql.Types.CHAR) {
            return moneyValue.toString();
         }
         if (requestedType == java.sql.Types.DOUBLE) {
            return new Double(moneyValue.toString());
         }
         if (requestedType == java.sql.Types.FLOAT) {
            return new Float(moneyValue.toString());
         }
         if (requestedType == java.sql.Types.BIGINT) {
            return new BigInteger(moneyValue.toString());
         }
         Integer integerValue = new Integer(moneyValue.intValue());
         int integer0 = integerValue;
         int integer1 = integerValue;
         int integer2 = integerValue;
         int integer3 = integerValue;

         Object value = convertInteger(integerValue, requestedType, 4, (integer0 & 0x000000FF), (integer1 & 0x0000FF00), (integer2 & 0x00FF0000), (integer3 & 0xFF000000));
         if (value != null) {
            return value;
         }
      }

      // 8 byte float
      if (type == 109) {
         Double dValue = DataTypes.bytesToDouble(connection, buffer, filePos, colLengia);

         switch (requestedType) {
            case java.sql.Types.CHAR :
               return dValue.toString();
            case java.sql.Types.NUMERIC :
            case java.sql.Types.DECIMAL :
               return new BigDecimal(dValue.toString());
            case java.sql.Types.FLOAT :
               return new Float(dValue.floatValue());
            case java.sql.Types.DOUBLE :
               return dValue;
            default : {
               Integer integerValue = new Integer(dValue.intValue());
               int integer0 = integerValue;
               int integer1 = integerValue;
               int integer2 = integerValue;
               int integer3 = integerValue;

               Object value = convertInteger(integerValue, requestedType, 4, (integer0 & 0x000000FF), (integer1 & 0x0000FF00), (integer2 & 0x00FF0000), (integer3 & 0xFF000000));
               if (value != null) {
                  return value;
               }
               break;
            }
         }
      }

      // 4 byte float
      if (type == 16) {
         Float fValue = DataTypes.bytesToFloat(connection, buffer, filePos, colLengia);

         switch (requestedType) {
            case java.sql.Types.CHAR : {
               String result = fValue.toString();
               // Only an exact zero is shortened; other values keep Float.toString format, such as
               // "1.5".
               if (result.equals("0.0")) {
                  return "0";
               }
               return result;
            }
            case java.sql.Types.NUMERIC :
            case java.sql.Types.DECIMAL :
               return new BigDecimal(fValue.toString());
            case java.sql.Types.FLOAT :
               return fValue;
            case java.sql.Types.DOUBLE :
               return new Double(fValue.doubleValue());
            default : {
               Integer integerValue = new Integer(fValue.intValue());
               int integer0 = integerValue;
               int integer1 = integerValue;
               int integer2 = integerValue;
               int integer3 = integerValue;

               Object value = convertInteger(integerValue, requestedType, 4, (integer0 & 0x000000FF), (integer1 & 0x0000FF00), (integer2 & 0x00FF0000), (integer3 & 0xFF000000));
               if (value != null) {
                  return value;
               }
               switch (requestedType) {
                  case java.sql.Types.FLOAT :
                     return DataTypes.bytesToFloat(connection, buffer, filePos, colLengia);
                  default :
                     break;
               }
               break;
            }
         }
      }

      // date and time types
      if (type == 111 || type == 12) {
         Timestamp dateValue = DataTypes.bytesToTimestamp(connection, buffer, filePos, colLengia);

         switch (requestedType) {
            case java.sql.Types.CHAR :
               return dateValue.toString();
            case java.sql.Types.DATE :
               return new Date(dateValue.getTime());
            case java.sql.Types.TIME :
               return new Time(dateValue.getTime());
            case java.sql.Types.TIMESTAMP :
               return dateValue;
            default :
               break;
         }
      }

      // binary, image and uniqueidentifier types
      if (type == 34
         || type == 173
         || type == 36
         || type == 165) {

         byte[] currentVal = new byte[colLengia];
         System.arraycopy(buffer, filePos, currentVal, 0, colLengia);
         switch (requestedType) {
            case java.sql.Types.LONGVARBINARY :
            case java.sql.Types.VARBINARY :
            case java.sql.Types.BINARY :
               return currentVal;
            case java.sql.Types.CHAR : {
               StringBuffer result = new StringBuffer();
               // The first three groups are written with their bytes reversed and the last two in
               // order. Bytes 0..15 appear in the order 3 2 1 0 - 5 4 - 7 6 - 8 9 - 10..15.
               if (type == 36) {
                  // byte swap the first 3 fields
                  for (int i = 0; i < 4; i++) {
                     result.append(ParameterUtils.HEX_DIGITS[(currentVal[3 - i] & 0xF0) >> 4]);
                     result.append(ParameterUtils.HEX_DIGITS[currentVal[3 - i] & 0xF]);
                  }
                  result.append("-");
                  for (int i = 0; i < 2; i++) {
                     result.append(ParameterUtils.HEX_DIGITS[(currentVal[5 - i] & 0xF0) >> 4]);
                     result.append(ParameterUtils.HEX_DIGITS[currentVal[5 - i] & 0xF]);
                  }
                  result.append("-");
                  for (int i = 0; i < 2; i++) {
                     result.append(ParameterUtils.HEX_DIGITS[(currentVal[7 - i] & 0xF0) >> 4]);
                     result.append(ParameterUtils.HEX_DIGITS[currentVal[7 - i] & 0xF]);
                  }
                  result.append("-");
                  // copy bytes 8,9 and 10 to 15 unswapped
                  for (int i = 0; i < 2; i++) {
                     result.append(ParameterUtils.HEX_DIGITS[(currentVal[8 + i] & 0xF0) >> 4]);
                     result.append(ParameterUtils.HEX_DIGITS[currentVal[8 + i] & 0xF]);
                  }
                  result.append("-");
                  for (int i = 0; i < 6; i++) {
                     result.append(ParameterUtils.HEX_DIGITS[(currentVal[10 + i] & 0xF0) >> 4]);
                     result.append(ParameterUtils.HEX_DIGITS[currentVal[10 + i] & 0xF]);
                  }
               } else {
                  for (int i = 0; i < colLengia; i++) {
                     result.append(ParameterUtils.HEX_DIGITS[(currentVal[i] & 0xF0) >> 4]);
                     result.append(ParameterUtils.HEX_DIGITS[currentVal[i] & 0xF]);
                  }
               }
               return new String(result);
            }
            default :
               break;
         }
      }

      // Reached by any native type and requested type pair that no branch above returned a value
      // for, including convertInteger returning null.
      throw new JSQLException(
         connection,
         "Cannot convert native data - "
            + ColumnTypes.nativeTypeName(type)
            + ", requested JDBC type:"
            + ColumnTypes.jdbcTypeName(requestedType),
         true);
   }

   public final String getStringValue(int columnIndex, int requestedType)
      throws JSQLException {

      lastWasNull = false;
      lastIntValue = 0;
      checkColumnIndex(columnIndex);

      int column = columnIndex - 1;
      if (colNulls[column]) {
         lastWasNull = true;
         return null;
      }

      int colLengia = colLengths[column];
      int filePos = colOffsets[column];
      int type = columns.columns[columnIndex - 1].nativeType;

      if (requestedType == java.sql.Types.NULL) { // JDBC type not specified explicitly by the caller
         requestedType = ColumnTypes.jdbcTypeOf(connection, type);
      }

      // character and text types are decoded and returned as text
      if (
         type == 175
            || type == 167
            || type == 35
            || type == 239
            || type == 99
            || type == 231) {
         String lastValue;
         if (
            type == 239
               || type == 231
               || type == 99) {
            int count = colLengia / 2;
            if (charBuf == null || count > charBuf.length) {
               charBuf = new char[count];
            }
            for (int j = 0; j < count; j++) {
               byte lo = buffer[filePos++];
               byte hi = buffer[filePos++];
               charBuf[j] = (char)(((0x00 | (0xff & hi)) << 8) + (0x00 | (0xff & lo)));
            }
            lastValue = new String(charBuf, 0, count);
         } else {
            if (charset == null) {
               lastValue = new String(buffer, filePos, colLengia);
            } else {
               try {
                  lastValue = new String(buffer, filePos, colLengia, charset);
               } catch (UnsupportedEncodingException ex) {
                  throw new JSQLException(connection, charset + " " + ex.toString(), false);
               }
            }
         }
         return lastValue;
      }

      throw new JSQLException(
         connection,
         "Cannot convert native data - "
            + ColumnTypes.nativeTypeName(type)
            + ", requested JDBC type:"
            + ColumnTypes.jdbcTypeName(requestedType),
         true);
   }

   public final void setParam(int param, Object valueobj, int elements, int valueType)
      throws JSQLException {

      // param is 1-based and is decremented before the range check.
      if (--param < 0 || param >= paramValues.length) {
         throw new JSQLException(
            connection,
            "Invalid parameter index:" + (param + 1) + " Valid range is 1 to " + paramValues.length,
            false);
      }

      DataValue holder = paramValues[param];
      holder.objectValue = valueobj;
      // For a holder marked NULL only the object is stored; count and type keep their earlier
      // values.
      if (holder.wasNull) {
         return;
      }
      holder.newCount = elements;
      holder.status = valueType; // ie. JDBC type
   }

   // Collect a row of changes for ResultSet.updateRow()
   public final DataValue getUpdateValue(int param, int valueType) throws JSQLException {

      if (--param < 0) {
         throw new JSQLException(connection, "Invalid index:" + (param + 1), false);
      }

      // The array is sized by the current column count and reused until it is sent, the statement
      // re-executes or it is closed.
      if (updateValues == null) {
         // Only create one copy of the array and reuse it
         int paramCount = columns.columns.length;
         updateValues = new DataValue[paramCount];
         for (int i = 0; i < paramCount; i++) {
            updateValues[i] = new DataValue();
         }
      }

      DataValue valueHolder = updateValues[param];
      valueHolder.status = valueType; // ie. JDBC type

      return valueHolder;
   }

   /**
    * Returns null for a type it does not convert, so getObject can fall through to its other
    * branches and finally to the conversion error. column is the byte length of a BINARY result.
    */
   private final Object convertInteger(Integer int5, int type, int column, int n0, int n1, int n2, int n3) {

      switch (type) {
         case java.sql.Types.BIT :
            return new Boolean(int5.intValue() > 0);
         case java.sql.Types.TINYINT :
         case java.sql.Types.SMALLINT :
            return new Short((short)int5.intValue());
         case java.sql.Types.BIGINT :
            return new BigInteger(int5.toString());
         case java.sql.Types.BINARY : {
            // one byte per value byte, up to the given count
            byte[] value = new byte[column];
            // For 1- or 2-byte arrays the first out-of-range store throws, and the catch returns
            // the array with only its leading bytes filled.
            try {
               value[0] = (byte)n0;
               value[1] = (byte)(n1 >> 8);
               value[2] = (byte)(n2 >> 16);
               value[3] = (byte)(n3 >> 24);
               return value;
            } catch (ArrayIndexOutOfBoundsException ex) {
               return value;
            }
         }
         case java.sql.Types.CHAR :
            return int5.toString();
         case java.sql.Types.NUMERIC :
         case java.sql.Types.DECIMAL :
            return new BigDecimal(int5.toString());
         case java.sql.Types.INTEGER :
            return int5;
         case java.sql.Types.FLOAT :
            return new Float(int5.intValue());
         case java.sql.Types.DOUBLE :
            return new Double(int5.intValue());
         default :
            return null;
      }
   }

   public final void beforeFirst() throws JSQLException {
      if (serverCursor) {
         // Two fetches: the first moves to row 1, and one row back from there leaves the server
         // cursor before the first row.
         fetchCursor(JSQLStatement.FETCH_FIRST, 0, 0);
         fetchCursor(JSQLStatement.FETCH_PREVIOUS, 0, 1);
      }
      currentRow = JSQLStatement.NO_ROW;
      fetchState = JSQLStatement.BEFORE_FIRST;
   }

   public final void afterLast() throws JSQLException {
      if (serverCursor) {
         fetchCursor(JSQLStatement.FETCH_LAST, 0, 0);
         fetchCursor(JSQLStatement.FETCH_NEXT, 0, 1);
      }
      currentRow = JSQLStatement.NO_ROW;
      fetchState = JSQLStatement.AFTER_LAST;
   }

   /**
    * Row numbers are 1-based and 0 means no row. For a server cursor the number is block start
    * plus offset. Example: fetchState 200 and currentRow 3 give row 204.
    */
   public final int getRow() throws JSQLException {
      if (!serverCursor) {
         if (
            (currentRow != JSQLStatement.NO_ROW)
               && (fetchState >= 0)) {
            return (currentRow + 1);
         }
         return 0;
      }

      // server cursors
      if (getRowCount() == 0) {
         return 0;
      }
      if (currentRow == JSQLStatement.NO_ROW) {
         return 0;
      }
      if (fetchState < 0) {
         return 0;
      }
      return (fetchState + currentRow + 1);
   }

   public final boolean absolute(int row) throws JSQLException {

      if (row == 0) {
         throw new JSQLException(connection, "Invalid absolute position", false);
      }

      if (!serverCursor) {
         // Negative rows count back from the end. Example: 10 rows and row -2 give row 9.
         if (row < 0) {
            row = getRowCount() + row + 1;
         }

         if (row > 0 && seekRow(row - 1)) {
            this.fetchState = 0;
            this.currentRow = row - 1;
            return true;
         }
      } else {
         // use server cursor
         fetchCursor(JSQLStatement.FETCH_ABSOLUTE, row, (long) fetchSize);
         if (seekRow(0)) {
            this.currentRow = 0;
            return true;
         }
      }

      this.currentRow = JSQLStatement.NO_ROW;
      if (row > 0) { // indicate position beyond end
         this.fetchState = JSQLStatement.AFTER_LAST;
      } else { // indicate position before start
         this.fetchState = JSQLStatement.BEFORE_FIRST;
      }
      return false;
   }

   public final boolean relative(int rows) throws JSQLException {

      if (!serverCursor) {
         int row = -1; // forwards from current row

         // With no current row, a positive move counts from the first row, so rows 1 is row 0. A
         // negative move counts from the end whether the position was before the start or after
         // the end. A move of 0 gives row -1 and fails.
         if (this.currentRow == JSQLStatement.NO_ROW) { // previous position off end or start
            // Already past the end and not moving back: returns false and leaves the position
            // unchanged.
            if (this.fetchState == JSQLStatement.AFTER_LAST && rows >= 0) {
               return false; // already past end of results
            }

            if (rows > 0) {
               row = rows - 1;
            }

            if (rows < 0) {
               row = getRowCount() + rows; // relative to end of rows
            }
         } else {
            row = this.currentRow + rows;
         }
         if (row >= 0 && seekRow(row)) {
            this.fetchState = 0;
            this.currentRow = row;
            return true;
         }
         if (rows >= 0) { // indicate position after end
            this.fetchState = JSQLStatement.AFTER_LAST;
         } else { // indicate position before start
            this.fetchState = JSQLStatement.BEFORE_FIRST;
         }
         this.currentRow = JSQLStatement.NO_ROW;
         return false;
      }

      // server cursor processing
      scanCount = 0;

      // Try to locate in current buffer of fetched rows
      if (fetchState >= 0) {
         int bufferedRow = currentRow + rows;
         if (bufferedRow >= 0 && seekRow(bufferedRow)) {
            currentRow = bufferedRow;
            return true;
         }
      }

      // Use cursor to fetch rows
      int targetRow = UNSET;
      // Forward moves shorter than one block fetch the next block. targetRow then subtracts the
      // rows seekRow already passed. Example: buffer rows 0..9, currentRow 7, rows 5. seekRow(12)
      // passes rows 8 and 9 (scanCount 2), so targetRow = 5 - 2 - 1 = 2, which is absolute row 12
      // in the new block.
      if (rows >= 0 && rows < fetchSize) {
         fetchCursor(FETCH_NEXT, 0, (long) fetchSize);
         targetRow = rows - scanCount - 1; // relative to start of next fetched rows
      } else {
         // absolute row will be a 1..n count
         int absoluteRow = UNSET;
         if (fetchState >= 0) {
            // absoluteRow is 1-based. Example: fetchState 100, currentRow 5 and rows -20 give 100
            // + 5 - 20 + 1 = 86.
            absoluteRow = fetchState + currentRow + rows + 1;
         } else {
            if (fetchState == JSQLStatement.BEFORE_FIRST && rows > 0) {
               absoluteRow = rows;
            }
            if (fetchState == JSQLStatement.AFTER_LAST && rows < 0) {
               absoluteRow = getRowCount() + rows + 1;
            }
         }
         // A target at or before row 0 fetches nothing. targetRow stays UNSET and the result is
         // false with the position before the first row.
         if (absoluteRow > 0) {
            fetchCursor(FETCH_ABSOLUTE, absoluteRow, (long) fetchSize);
            targetRow = 0; // relative to start of next fetched rows
         }
      }

      if (targetRow >= 0 && seekRow(targetRow)) {
         currentRow = targetRow;
         return true;
      }

      this.currentRow = JSQLStatement.NO_ROW;
      if (rows >= 0) { // indicate position beyond end
         this.fetchState = JSQLStatement.AFTER_LAST;
      } else { // indicate position before start
         this.fetchState = JSQLStatement.BEFORE_FIRST;
      }
      return false;
   }

   /**
    * Unicode replies describe columns with one metadata token; otherwise separate format and name
    * tokens are awaited.
    */
   protected final void readColumnDescriptors() throws JSQLException {
      int paramCount = 0;

      if (useUnicode) {
         paramStates[paramCount++].reset((byte)-127); // column metadata
      } else {
         paramStates[paramCount++].reset((byte)-95); // column format
         paramStates[paramCount++].reset((byte)-96); // column names
      }

      HeaderAccessor response =
         processPackets(connection, paramStates, paramCount, serverCursor, "GetColumnNames", false);
      if (!(response instanceof ColumnInfoPacket)) {
         throw new JSQLException(
            connection,
            "Cannot process column descriptions for result set",
            true);
      }
      this.columns = ((ColumnInfoPacket)response).columns;
   }

   protected final void fetchNextRowset() throws JSQLException {
      clearWarnings();
      paramStates[0].reset((byte)-47, false); // row
      paramStates[1].reset((byte)-3); // done
      paramStates[2].reset((byte)-2); // done proc
      paramStates[3].reset((byte)-1); // done in proc
      paramStates[3].dirty = true;

      processPackets(connection, paramStates, 4, false, "buildNextRowset", false);
      // The modified state of the row token state is passed on as the end-of-results flag.
      setupRowset(paramStates[0].modified);
   }

   /**
    * Prepares readRow for a new block. fixedLengths uses 0 for variable-length columns, which
    * readRow reads as "take the length field". Arrays are replaced only when too small.
    */
   private final void setupRowset(boolean eof) throws JSQLException {
      int columnCount = columns.columns.length;
      if (colLengths == null || colLengths.length < columnCount) {
         colLengths = new int[columnCount];
         colOffsets = new int[columnCount];
         colNulls = new boolean[columnCount];
         lengthSizes = new int[columnCount];
         fixedLengths = new int[columnCount];
      }
      if (fixedLengths == null || fixedLengths.length < columnCount) {
         lengthSizes = new int[columnCount];
         fixedLengths = new int[columnCount];
      }
      // get vector of lengths of fixed byte fields and size in bytes for count field of variable length fields
      for (int count = 0; count < columnCount; count++) {
         lengthSizes[count] = ColumnTypes.lengthSizeOf(columns.columns[count].columnType, useUnicode);
         if (
            ColumnTypes.isFixedLength(
               connection,
               columns.columns[count].columnType,
               useUnicode)) {
            fixedLengths[count] = ColumnTypes.fixedLengthOf(columns.columns[count].columnType);
         } else {
            fixedLengths[count] = 0;
         }
      }
      this.readPos = readIndex;
      this.rowEnd = 0;
      // For plain results, rowCount -1 means "not yet counted" and the position is before the
      // first row. Server cursors keep the values fetchCursor sets.
      if (!serverCursor) {
         this.rowCount = -1;
         this.currentRow = JSQLStatement.NO_ROW;
         this.fetchState = JSQLStatement.BEFORE_FIRST;
         this.endOfResults = eof;
      }
   }

   protected final void notSupported()
      throws JSQLException {
      throw new JSQLException(connection, "Not Supported", false);
   }

   /**
    * <p>Releases this <code>Statement</code> object's database and JDBC resources.
    * A server cursor of this statement is closed.
    */
   public final void close()
      throws JSQLException {
      // The cursor is closed first while the connection is still usable. Later executes fail on
      // the closed flag in sendRequest.
      if (cursorId > 0) {
         closeCursor();
      }
      resultSetMeta = null;
      resultSet = null;
      this.columns = null;
      closed = true;
      paramValues = null;
      updateValues = null;
   }

   /**
    * <p>Executes the given SQL statement, which returns a single <code>ResultSet</code> object.
    * @param sql an SQL statement to be sent to the database, typically a static SQL <code>SELECT</code> statement
    * @return a <code>ResultSet</code> object that contains the data produced by the given query
    */
   public final ResultSet executeQuery(String sql)
      throws JSQLException {

      // The query text is not buffered; sp_cursoropen receives it as a parameter.
      if (serverCursor) {
         openServerCursor(sql);
         return resultSet;
      }
      appendString(sql);
      return executeResultSet();
   }

   protected final ResultSet executeResultSet()
      throws JSQLException {
      sendRequest();

      // Text that sends back only counts or nothing leaves resultSet null, which is an error for a
      // query.
      if (resultSet == null) {
         throw new JSQLException(connection, "Statement::executeQuery This statement did not return a result set", true);
      }

      return resultSet;
   }

   /**
    * <p>Executes the given SQL statement, which may be a SQL <code>INSERT</code>,
    * <code>UPDATE</code>, or <code>DELETE</code> statement or an SQL statement
    * that returns nothing, such as a DDL statement.
    *
    * @param sql an SQL statement, or null to send the text already buffered
    * @return the update count of the statement
    */
   public final int executeUpdate(String sql)
      throws JSQLException {
      if (sql != null) {
         appendString(sql);
      }

      return runUpdate();
   }

   public final int runUpdate()
      throws JSQLException {

      this.identityResult = null;
      sendRequest();
      // A statement that produced rows is rejected even though it has already run on the server.
      if (resultSet != null) {
         throw new JSQLException(connection, "Statement::executeUpdate result set generated", true);
      }
      int retVal = getUpdateCount();
      if (!identityRequested) {
         return retVal;
      }
      Statement stmt = connection.createStatement();
      try {
         this.identityResult = stmt.executeQuery("SELECT @@IDENTITY");
         return retVal;
      } catch (SQLException ex) {
         throw new JSQLException(connection, ex.toString(), true);
      }
   }

   // true if the first non-blank character is an 's'
   public final boolean isSelect(String sql)
      throws JSQLException {

      int len = sql.length();
      for (int pos = 0; pos < len; pos++) {
         char ch = sql.charAt(pos);
         if (ch != ' ') {
            return ch == 's' || ch == 'S';
         }
      }

      return false;
   }

   /**
    * <p>Executes the given SQL statement, which may return multiple results.
    * @param sql any SQL statement
    * @return <code>true</code> if the next result is a <code>ResultSet</code> object;
    * <code>false</code> if it is an update count or there are no more results
    * @see #getResultSet
    * @see #getUpdateCount
    * @see #getMoreResults
    */
   public final boolean execute(String sql)
      throws JSQLException {

      // With a server cursor, text that looks like a query goes through sp_cursoropen and always
      // reports a result set.
      if (serverCursor && isSelect(sql)) {
         executeQuery(sql);
         return true;
      }
      appendString(sql);
      return executeStatement();
   }

   public final boolean executeStatement()
      throws JSQLException {
      return sendRequest();
   }

   // Common do the work for executeUpdate() executeQuery() and execute() methods
   protected final boolean sendRequest()
      throws JSQLException {

      // charIndex 0 means nothing has been buffered to send.
      if (charIndex == 0) {
         throw new JSQLException(connection, "null statement", false);
      }

      if (closed) {
         throw new JSQLException(connection, "Execute::Statement is closed", false);
      }
      if (!connection.bIsOpen) {
         throw new JSQLException(connection, "Execute::Connection is closed", false);
      }
      columns = null;
      this.resultsReady = false;
      // A cursor left over from a previous execution is closed before this request runs.
      if (cursorId != 0) {
         String pending = new String(charBuffer, 0, charIndex);
         charIndex = 0;
         closeCursor();
         appendString(pending);
      }
      updateValues = null;
      resultSet = null;
      // The row limit wraps the text and is reset afterwards so it does not stay on the
      // connection. Example: maxRows 50 sends "SET ROWCOUNT 50", the SQL, then "SET ROWCOUNT 0".
      // Server cursors apply the limit in openServerCursor.
      if (maxRows > 0 && !serverCursor) {
         prependString("SET ROWCOUNT " + maxRows + "\n");
         appendString("\nSET ROWCOUNT 0");
      }

      sendCommand((byte)1, queryTimeout);

      return fetchNextResults();
   }

   /**
    * Retrieves the maximum field size set for this statement.
    * @return the current column size limit; zero means there is no limit
    */
   public final int getMaxFieldSize()
      throws JSQLException {
      return maxFieldSize;
   }

   /**
    * Sets the maximum field size for this statement.
    * @param max the new column size limit in bytes; zero means there is no limit
    * @exception SQLException if the condition size &gt;= 0 is not satisfied
    */
   public final void setMaxFieldSize(int max)
      throws JSQLException {
      if (max < 0) {
         throw new JSQLException(connection, "Invalid size:" + max, true);
      }
      this.maxFieldSize = max;
   }

   /**
    * Retrieves the maximum number of rows that a <code>ResultSet</code> object produced
    * by this <code>Statement</code> object can contain.
    * @return the current maximum number of rows; zero means there is no limit
    */
   public final int getMaxRows()
      throws JSQLException {
      return maxRows;
   }

   /**
    * Limit the number of rows returned by this <code>Statement</code> object.
    *
    * @param max the new max rows limit; zero means there is no limit
    * @exception SQLException if the condition max &gt;= 0 is not satisfied
    */
   public final void setMaxRows(int max)
      throws JSQLException {
      if (max < 0) {
         throw new JSQLException(connection, "Invalid rowcount:" + max, true);
      }
      this.maxRows = max;
   }

   /**
    * @param enable <code>true</code> to enable escape processing; <code>false</code> to disable it
    */
   public final void setEscapeProcessing(boolean enable)
      throws JSQLException {
      this.escapeProcessing = enable;
   }

   /**
    * Retrieves the number of seconds the driver will wait for a <code>Statement</code>
    * object to execute.
    *
    * @return the current query timeout limit in seconds
    */
   public final int getQueryTimeout()
      throws JSQLException {
      return queryTimeout;
   }

   /**
    * Sets the number of seconds the driver will wait for a <code>Statement</code>
    * object to execute.
    * @param seconds the new query timeout limit in seconds
    * @exception SQLException if the condition seconds &gt;= 0 is not satisfied
    */
   public final void setQueryTimeout(int seconds)
      throws JSQLException {
      if (seconds < 0) {
         throw new JSQLException(connection, "Invalid value:" + seconds, true);
      }
      this.queryTimeout = seconds;
   }

   /**
    * Sends an attention request to cancel the running statement.
    */
   public final void cancel()
      throws JSQLException {
      sendCommand((byte)6, 0);
   }

   /**
    * Warnings are not reported; always returns <code>null</code>.
    */
   public final SQLWarning getWarnings()
      throws JSQLException {
      return null;
   }

   public final void clearWarnings()
      throws JSQLException {
   }

   /**
    * <p>Cursor names are not supported.
    * @param name the new cursor name
    * @exception SQLException always
    */
   public final void setCursorName(String name)
      throws JSQLException {
      notSupported();
   }

   /**
    * Returns the current result set.
    * @return the current result as a <code>ResultSet</code> object or <code>null</code> if the result is an update count
    * or there are no more results
    * @see #execute
    */
   public final ResultSet getResultSet()
      throws JSQLException {
      return resultSet;
   }

   /**
    * @return the current result as an update count; -1 if the current result is a <code>ResultSet</code> object or
    * has no count
    * @see #execute
    */
   public final int getUpdateCount()
      throws JSQLException {
      return updateCount;
   }

   // Move the read position past the rows of the current result set
   public final void skipToEnd()
      throws JSQLException {
      // The method moves to the last row so that rowEnd marks the end of the rows, then puts
      // readIndex just past it. With zero rows, readIndex already sits on the next token.
      if (resultSet == null) {
         return;
      }
      if (getRowCount() > 0) {
         try {
            resultSet.last();
         } catch (SQLException ex) {
            throw new JSQLException(connection, "Failed to move to end of current result set:" + ex, true);
         }
         readIndex = rowEnd + 1;
      }
   }

   /**
    * <p>Moves to a Statement's next result.
    * @return true if the next result is a ResultSet object; false if it is an update count or there are no more results
    * @see #getResultSet
    */
   public final boolean getMoreResults()
      throws JSQLException {
      return fetchNextResults();
   }

   protected final boolean fetchNextResults()
      throws JSQLException {

      // Unread rows of the current result are skipped first, so token parsing resumes after them.
      if (resultSet != null) {
         skipToEnd();
      }

      int paramCount = 0;
      // The done-in-proc token is awaited only with Unicode and when no explicit fetch has been
      // sent.
      if (useUnicode && !sentFetch) {
         paramStates[paramCount++].reset((byte)-1); // done in proc
      }
      paramStates[paramCount++].reset((byte)-3); // done
      paramStates[paramCount++].reset((byte)-2); // done proc
      if (useUnicode) {
         paramStates[paramCount++].reset((byte)-127, false); // column metadata
      } else {
         paramStates[paramCount++].reset((byte)-96, false); // column names
      }
      HeaderAccessor response =
         processPackets(connection, paramStates, paramCount, serverCursor, "GetNextResults", true);

      // A null reply at the end of the data means there are no more results.
      if (response == null && atEnd()) {
         return false;
      }
      resultSet = null;
      // A plain done reply is an update count. It is taken from the header when its flag is set
      // and is -1 otherwise, which JDBC reads as "no count".
      if (response instanceof PacketHeader) {
         PacketHeader simpleResponse = (PacketHeader) response;
         updateCount = 0;
         if (simpleResponse.isFlag10Set()) {
            updateCount = simpleResponse.getLength();
         } else {
            updateCount = -1;
         }
         return false;
      }
      // Per JDBC, the update count is -1 while the current result is a result set.
      updateCount = -1;

      readColumnDescriptors();
      resultSet = new JSQLResultSet(this);
      fetchNextRowset();
      return true;
   }

   /**
    * <p>Checks the fetch direction hint; the hint itself is not kept.
    * @param direction the initial direction for processing rows
    * @exception SQLException if <code>direction</code> is not one of <code>ResultSet.FETCH_FORWARD,
    *       ResultSet.FETCH_REVERSE</code>, or <code>ResultSet.FETCH_UNKNOWN</code>
    */
   public final void setFetchDirection(int direction)
      throws JSQLException {
      // The direction is only validated and is not stored.
      if (direction != ResultSet.FETCH_FORWARD && direction != ResultSet.FETCH_REVERSE && direction != ResultSet.FETCH_UNKNOWN) {
         throw new JSQLException(connection, "Invalid fetch direction:" + direction, false);
      }
   }

   /**
    * @return always <code>ResultSet.FETCH_UNKNOWN</code>
    */
   public final int getFetchDirection()
      throws JSQLException {
      return ResultSet.FETCH_UNKNOWN;
   }

   /**
    * <p>Sets the number of rows fetched at a time by a server cursor.
    * If the value specified is zero, then the hint is ignored.
    * @param rows the number of rows to fetch
    * @exception SQLException if rows is negative
    */
   public final void setFetchSize(int rows)
      throws JSQLException {
      if (rows < 0) {
         throw new JSQLException(connection, "Fetch size cannot be negative", false);
      }
      // Zero keeps the current size, which the constructor sets to 100.
      if (rows > 0) {
         fetchSize = rows;
      }
   }

   /**
    * @return the fetch size for result sets generated from this <code>Statement</code> object
    */
   public final int getFetchSize()
      throws JSQLException {
      return fetchSize;
   }

   public final int getResultSetConcurrency()
      throws JSQLException {
      if (concurrency == UNSET) {
         return ResultSet.CONCUR_READ_ONLY;
      }
      return concurrency;
   }

   public final int getResultSetType()
      throws JSQLException {
      if (resultSetType == UNSET) {
         return ResultSet.TYPE_FORWARD_ONLY;
      }
      return resultSetType;
   }

   /**
    * <p>Adds an SQL command to this <code>Statement</code> object's batch of commands.
    * @param sql typically this is a static SQL <code>INSERT</code> or
    * <code>UPDATE</code> statement
    */
   public final void addBatch(String sql)
      throws JSQLException {
      if (this.batchStatements == null) {
         batchStatements = new ArrayList(1000);
      }
      batchStatements.add(sql);
   }

   /**
    * <p>Makes the set of commands in the current batch empty.
    */
   public final void clearBatch()
      throws JSQLException {
      batchStatements = null;
   }

   /**
    * <p>Submits the batch of commands to the database one by one and returns an array of update counts
    * ordered like the commands. Processing stops at the first failure.
    *
    * @return an array of update counts containing one element for each command in the batch
    * @exception SQLException a {@link BatchUpdateException} if a command fails or returns a result set
    */
   public final int[] executeBatch()
      throws JSQLException, BatchUpdateException {
      // An empty batch (null list) returns an empty array without touching the server.
      if (batchStatements == null) {
         clearBatch();
         return new int[0];
      }

      int size = batchStatements.size();
      int[] batchInfo = new int[size];
      for (int i = 0; i < size; i++) {
         batchInfo[i] = Statement.SUCCESS_NO_INFO;
      }

      int pass = 0;
      while (pass < size) {
         String item = (String) batchStatements.get(pass);
         try {
            // Each command runs on its own through execute(). A command that returns rows stops
            // the batch, and the exception carries the counts of the commands before it.
            if (execute(item)) {
               int[] returnedValues = new int[pass];
               for (int i = 0; i < pass; i++) {
                  returnedValues[i] = batchInfo[i];
               }

               clearBatch();
               throw new BatchUpdateException("SELECT not permitted in batch", returnedValues);
            }
            batchInfo[pass] = getUpdateCount();
            pass++;
         } catch (JSQLException sex) {
            int[] returnedValues = new int[pass];
            for (int i = 0; i < pass; i++) {
               returnedValues[i] = batchInfo[i];
            }
            clearBatch();
            throw new BatchUpdateException(sex.toString(), sex.getSQLState(), sex.getErrorCode(), returnedValues);
         }

      }
      clearBatch();
      return batchInfo;
   }

   /**
    * <p>Gets the connection that produced this Statement object
    * @return the connection that produced this Statement object
    */
   public final Connection getConnection()
      throws JSQLException {
      return connection;
   }

   /**
    * The first call allocates 4096 entries regardless of column count. Later calls add 4096
    * entries each and copy the old contents. lengthSizes and fixedLengths are left alone.
    */
   private final void growBuffers() {
      if (colLengths == null) {
         colLengths = new int[4096];
         colOffsets = new int[4096];
         colNulls = new boolean[4096];
         return;
      }
      int oldSize = colLengths.length;
      int[] tmpLens = colLengths;
      colLengths = new int[oldSize + 4096];
      for (int i = 0; i < oldSize; i++) {
         colLengths[i] = tmpLens[i];
      }
      int[] tmpOffsets = colOffsets;
      colOffsets = new int[oldSize + 4096];
      for (int i = 0; i < oldSize; i++) {
         colOffsets[i] = tmpOffsets[i];
      }
      boolean[] tmpUndef = colNulls;
      colNulls = new boolean[oldSize + 4096];
      for (int i = 0; i < oldSize; i++) {
         colNulls[i] = tmpUndef[i];
      }
   }

   // Index the column values of all rows in the buffer
   public final void indexRowset(boolean addRowId)
      throws JSQLException {
      if (columns == null) {
         throw new JSQLException(connection, "Statement::indexRowset no columns to index", true);
      }

      if (colLengths == null) {
         growBuffers();
      }

      int columnCount = columns.columns.length;
      int rowCount = 0;
      int position = 0;

      if (fixedLengths == null || fixedLengths.length < columnCount) {
         fixedLengths = new int[columnCount];
         lengthSizes = new int[columnCount];
      }
      for (int count = 0; count < columnCount; count++) {
         lengthSizes[count] = ColumnTypes.lengthSizeOf(columns.columns[count].columnType, useUnicode);
         if (
            ColumnTypes.isFixedLength(
               connection,
               columns.columns[count].columnType,
               useUnicode)) {
            fixedLengths[count] = ColumnTypes.fixedLengthOf(columns.columns[count].columnType);
         } else {
            fixedLengths[count] = 0;
         }
      }

      while (true) {
         byte token = buffer[readIndex];
         readIndex++;
         if (token != (byte)0xd1) { // not a row token
            readIndex--;
            return;
         }

         for (int count = 0; count < columnCount; count++) {
            int dataType = columns.columns[count].columnType;
            // text, image and ntext values start with a text pointer
            if (dataType == 35 || dataType == 34 || dataType == 99) {
               byte textPtrSize = buffer[readIndex];
               readIndex++;
               if (textPtrSize == 0) {
                  // Arrays are grown before each write because the total entry count is known only
                  // after every row has been scanned.
                  if (position >= colLengths.length) {
                     growBuffers();
                  }
                  colLengths[position] = 0;
                  colNulls[position] = true;
                  colOffsets[position++] = readIndex;
                  continue;
               }
               readIndex += 24; // skip text pointer and timestamp
            }

            int columnSize = fixedLengths[count];
            boolean containsAllFF = true;
            int sizeBytes = 0;
            if (columnSize == 0) {
               // variable length - length of length field 1,2 or 4 bytes
               sizeBytes = lengthSizes[count];
               if (sizeBytes != 1) {
                  int nShifter = 0;
                  for (int j = 0; j < sizeBytes; j++) {
                     byte nValue = buffer[readIndex++];
                     if (nValue != (byte)0xff) {
                        containsAllFF = false;
                     }
                     columnSize += (((0x00 | (0xff & nValue)) << nShifter));
                     nShifter += 8;
                  }
               } else {
                  columnSize = (0xff & buffer[readIndex++]);
               }
            }

            if (position >= colLengths.length) {
               growBuffers();
            }

            colLengths[position] = columnSize;
            colOffsets[position] = readIndex;
            colNulls[position] = false;
            if (!useUnicode) {
               colNulls[position] = (columnSize == 0);
            } else if (sizeBytes == 2) {
               // a length of 0xffff marks NULL
               if (containsAllFF) {
                  colNulls[position] = true;
                  columnSize = 0;
               }
            } else {
               colNulls[position] = (columnSize == 0);
            }
            position++;
            readIndex += columnSize;
         }

         // The row id is taken as 4 bytes that follow the columns. It gets a length and offset but
         // no NULL flag.
         if (addRowId) {
            if (position >= colLengths.length) {
               growBuffers();
            }
            colLengths[position] = 4;
            colOffsets[position++] = readIndex;
            readIndex += 4;
         }
         rowCount++;
      }
   }

   // ServerSide cursor control
   protected final void openServerCursor(String sql)
      throws JSQLException {

      // Maps JDBC type and concurrency to the option values sp_cursoropen takes. 1006, 1009 and
      // 1010 are accepted besides the standard JDBC constants.
      int method;
      int readWrite;
      this.sqlText = sql;
      this.fromTable = null;
      switch (resultSetType) {
         case ResultSet.TYPE_FORWARD_ONLY :
            method = 4;
            break;
         case ResultSet.TYPE_SCROLL_INSENSITIVE :
            method = 8;
            break;
         case ResultSet.TYPE_SCROLL_SENSITIVE :
            method = 1;
            break;
         case 1006 :
            method = 2;
            break;
         default :
            throw new JSQLException(
               connection,
               "Invalid result set type specified:" + resultSetType,
               false);
      }

      switch (concurrency) {
         case ResultSet.CONCUR_READ_ONLY :
            readWrite = 1;
            break;
         case ResultSet.CONCUR_UPDATABLE :
            readWrite = 4;
            break;
         case 1009 :
            readWrite = 2;
            break;
         case 1010 :
            readWrite = 8;
            break;
         default :
            throw new JSQLException(
               connection,
               "Invalid result set concurrency specified:"
                  + concurrency,
               false);
      }

      if (cursorId != 0) {
         closeCursor();
      }

      // The row limit is sent as its own command before the cursor is opened and reset to 0
      // afterwards, so it covers sp_cursoropen and does not stay on the connection.
      if (this.maxRows > 0) {
         appendString(" SET ROWCOUNT " + maxRows);
         sendCommand((byte)1, this.queryTimeout);
      }

      try {
         JSQLCallableStatement stmt =
            (JSQLCallableStatement) connection.prepareCall(
               "{call sp_cursoropen (?,?,?,?,?)}");
         stmt.registerOutParameter(1, java.sql.Types.INTEGER); // cursor handle
         stmt.setString(2, sql); // statement text
         stmt.setInt(3, method); // scroll options
         stmt.setInt(4, readWrite); // concurrency options
         stmt.registerOutParameter(5, java.sql.Types.INTEGER); // row count
         stmt.execute();

         // Column descriptions and row count come from sp_cursoropen. No rows are buffered yet, so
         // the position starts before the first row.
         this.columns = stmt.columns;
         this.cursorId = stmt.getInt(1);
         this.rowCount = stmt.getInt(5);
         this.resultSet = new JSQLResultSet(this);
         this.currentRow = JSQLStatement.NO_ROW;
         this.fetchState = JSQLStatement.BEFORE_FIRST;
      } finally {
         if (this.maxRows > 0) {
            appendString("SET ROWCOUNT 0");
            sendCommand((byte)1, this.queryTimeout);
         }
      }
   }

   /**
    * Fetches rows of the server cursor opened by sp_cursoropen into the buffer,
    * then reads the cursor position and row count with fetch type 256.
    * @param optype sp_cursorfetch fetch type
    * @param rownum row number for absolute or relative fetches
    * @param nrows number of rows to fetch
    */
   protected final void fetchCursor(int optype, int rownum, long nrows)
      throws JSQLException {
      if (!serverCursor) {
         throw new JSQLException(connection, "Not a server side cursor", false);
      }

      if (cursorId == 0) {
         throw new JSQLException(connection, "Statement nas no cursor name FetchType:" + optype, true);
      }

      int rows = getRowCount();
      // The block size is capped at the known row count. Example: rowCount 30 with nrows 100
      // fetches 30. A row count of 0 or less leaves nrows as requested.
      if (nrows > rows && rows > 0) {
         nrows = rows;
      }
      JSQLCallableStatement stmt =
         (JSQLCallableStatement) connection.prepareCall(
            "{call sp_cursorfetch (?,?,?,?)}",
            this.resultSetType, this.concurrency);
      stmt.setLong(1, cursorId);
      stmt.setInt(2, optype);
      stmt.setInt(3, rownum);
      stmt.setLong(4, nrows);
      stmt.sendRpc = true;
      if (!stmt.execute()) {
         throw new JSQLException(
            connection,
            "ServerSide cursor: sp_cursorfetch - did not return a result set",
            true);
      }
      this.buffer = stmt.buffer;
      this.readIndex = stmt.readIndex;
      this.dataLength = stmt.dataLength;
      this.columns = stmt.columns;

      // reset row fetch fields
      this.currentRow = JSQLStatement.NO_ROW;

      // setupRowset leaves rowCount and fetchState alone for server cursors, so both are set only
      // from the fetch info call below.
      setupRowset(false);

      // Obtain the cursor position and row count
      stmt = (JSQLCallableStatement) connection.prepareCall("{call sp_cursorfetch (?,?,?,?)}");
      stmt.setInt(1, cursorId);
      stmt.setInt(2, 256); // fetch info
      stmt.registerOutParameter(3, java.sql.Types.INTEGER);
      stmt.registerOutParameter(4, java.sql.Types.INTEGER);
      stmt.execute();
      int tmpValue = stmt.getInt(3);
      // The server reports a 1-based position and fetchState keeps it 0-based. A position below 1
      // means no row. A non-negative rownum then puts the position after the end, and a negative
      // one puts it before the start.
      if (tmpValue >= 1) {
         this.fetchState = tmpValue - 1;
      } else if (rownum >= 0) {
         this.fetchState = JSQLStatement.AFTER_LAST;
      } else {
         this.fetchState = JSQLStatement.BEFORE_FIRST;
      }

      rowCount = stmt.getInt(4);
   }

   protected final void fetchCursor(int optype, int rownum, int nrows)
      throws JSQLException {
      fetchCursor(optype, rownum, (long) nrows);
   }

   public void appendValue(DataValue dv)
      throws JSQLException {
      int valueType = dv.status;

      // A null value becomes the unquoted literal NULL whatever its type.
      if (dv.objectValue == null) {
         appendString("NULL");
         return;
      }

      // Character values get the N prefix only with Unicode and at most 4000 characters.
      if ((valueType == java.sql.Types.CHAR || valueType == java.sql.Types.VARCHAR || valueType == java.sql.Types.LONGVARCHAR)
         && this.useUnicode && dv.newCount <= 4000) {
         append('N');
      }

      boolean quoteIt = false;
      if (DataTypes.isTextOrDateType(valueType)) {
         quoteIt = true;
         append('\'');
      }

      switch (valueType) {
         case java.sql.Types.BIT :
            append((((Boolean) dv.objectValue).booleanValue()) ? '1' : '0');
            break;

         case java.sql.Types.BINARY : {
            byte[] value = (byte[]) dv.objectValue;
            int length = value.length;
            // Room is reserved first because the hex digits are written straight into charBuffer:
            // two per byte, plus "0x".
            ensureCharRoom(2 * length + 16);
            appendString("0x");
            char[] HEX_DIGITS = ParameterUtils.HEX_DIGITS;

            for (int i = 0; i < length; i++) {
               byte b = value[i];
               charBuffer[charIndex++] = HEX_DIGITS[(b & 0xF0) >> 4];
               charBuffer[charIndex++] = HEX_DIGITS[(b & 0x0F)];
            }
            break;
         }

         case java.sql.Types.LONGVARCHAR :
         case java.sql.Types.CHAR :
         case java.sql.Types.VARCHAR : {
            String test = (String) dv.objectValue;
            // Text with a single quote goes through ParameterUtils.doubleQuotes before being
            // placed between the quotes.
            if (test.indexOf('\'') < 0) {
               appendString(test);
            } else {
               appendString(ParameterUtils.doubleQuotes(test));
            }
            break;
         }

         case java.sql.Types.DATE :
         case java.sql.Types.TIMESTAMP : {
            String temp = dv.objectValue.toString();
            // The dashes of toString's "yyyy-mm-dd hh:mm:ss.f" are dropped, giving "yyyymmdd
            // hh:mm:ss.f". A date without a time yields just "yyyymmdd".
            appendString(temp.substring(0, 4)); //YEAR
            appendString(temp.substring(5, 7)); //MONTH
            appendString(temp.substring(8, 10)); //DAY
            if (temp.length() > 10) {
               append(' ');
               appendString(temp.substring(11, temp.length())); //TIME
            }
            break;
         }

         default :
            appendString(dv.objectValue.toString());
            break;
      }

      if (quoteIt) {
         append('\'');
      }
   }

   // Send an sp_cursor language command for the current row
   public final void buildCursorUpdate(
      boolean addRow,
      boolean deleteRow)
      throws JSQLException {
      String path = "sp_cursor " + cursorId + ", ";
      int updateValue;

      if (addRow) {
         updateValue = 0x0004; // INSERT
      } else if (deleteRow) {
         updateValue = 0x0022; // DELETE
      } else {
         updateValue = 0x0021; // UPDATE
      }

      String stmtText = path + updateValue;

      int rowCount = 0;
      if (currentRow != NO_ROW) {
         rowCount = currentRow;
      }

      appendString(stmtText + ", " + (rowCount + 1) + ", ''");

      if (!deleteRow) {
         if (updateValues == null) {
            throw new JSQLException(connection, "no update parameters", false);
         }
         int columnCount = updateValues.length;

         for (int i = 0; i < columnCount; i++) {
            // Entries with status 999 are left out of the column list.
            if (updateValues[i] != null && updateValues[i].status != 999) {
               String name = columns.columns[i].columnName;
               appendString(", @" + name + "= ");
               String prefix = "";

               DataValue val = updateValues[i];
               String strVal;

               switch (val.status) {
                  case java.sql.Types.BIT :
                     strVal = (val.booleanValue) ? "1" : "0";
                     break;
                  case java.sql.Types.TINYINT :
                  case java.sql.Types.INTEGER :
                     strVal = "" + val.sizeValue;
                     break;
                  case java.sql.Types.BIGINT :
                     strVal = "" + val.longValue;
                     break;
                  case java.sql.Types.BINARY : {
                     strVal = "0x";
                     int length = val.bytesValue.length;
                     for (int j = 0; j < length; j++) {
                        byte b = val.bytesValue[j];
                        strVal = strVal + ParameterUtils.HEX_DIGITS[(b & 0xF0) >> 4];
                        strVal = strVal + ParameterUtils.HEX_DIGITS[(b & 0x0F)];
                     }
                     break;
                  }
                  case java.sql.Types.NULL :
                     strVal = "null";
                     break;
                  case java.sql.Types.CHAR : {
                     String text = val.stringValue;
                     if (text != null && text.indexOf('\'') >= 0) {
                        text = ParameterUtils.doubleQuotes(text);
                     }
                     strVal = '\'' + text + '\'';
                     break;
                  }
                  case java.sql.Types.DECIMAL :
                     strVal = "" + val.decimalValue;
                     break;
                  case java.sql.Types.FLOAT :
                  case java.sql.Types.DOUBLE :
                     strVal = prefix + val.doubleValue;
                     break;
                  case java.sql.Types.DATE :
                  case java.sql.Types.TIME :
                  case java.sql.Types.TIMESTAMP : {
                     Timestamp ts = new Timestamp(val.timeValue);

                     String temp = ts.toString();
                     strVal = temp.substring(0, 4); //YEAR
                     strVal += temp.substring(5, 7); //MONTH
                     strVal += temp.substring(8, 10); //DAY
                     if (temp.length() > 10) {
                        strVal += ' ';
                        strVal += temp.substring(11, temp.length()); //TIME
                     }
                     break;
                  }
                  default :
                     throw new JSQLException(connection, "No mapping for type:" + val.status + " column:" + (i + 1), true);
               }

               appendString(strVal);
            }
         }
      }
      sendCommand((byte)1, this.queryTimeout);

      // The collected values are dropped once sent, so the next update starts from an empty set.
      updateValues = null;

      paramStates[0].reset((byte)-2); // done proc
      processPackets(connection, paramStates, 1, serverCursor, "putRow", false);
   }

   // Send an sp_cursor RPC for the current row of the given statement
   public final void buildRpcCursorUpdate(JSQLStatement stmt,
      boolean addRow, boolean deleteRow)
      throws JSQLException {

      if (!useUnicode) {
         buildCursorUpdate(addRow, deleteRow);
         return;
      }

      sendRpcHeader((short)9);

      writeString("sp_cursor");
      writeByte((byte)0);
      writeByte((byte)0);

      writeIntParam(null, stmt.cursorId);
      int updateValue;

      if (addRow) {
         updateValue = 0x0004; // INSERT
      } else if (deleteRow) {
         updateValue = 0x0022; // DELETE
      } else {
         updateValue = 0x0021; // UPDATE
      }
      writeIntParam(null, updateValue);

      int rowCount = 0;
      if (stmt.currentRow != NO_ROW) {
         rowCount = stmt.currentRow;
      }
      writeIntParam(null, rowCount + 1);

      // An empty table name is sent as the fourth sp_cursor parameter.
      writeNVarcharParam(null, "");

      if (!deleteRow) {
         if (stmt.updateValues != null) {
            DataValue[] vals = stmt.updateValues;
            int columnCount = vals.length;
            ColumnArray cols = stmt.columns;
            for (int i = 0; i < columnCount; i++) {
               if (vals[i] != null) {
                  DataValue val = vals[i];
                  switch (val.status) {
                     case java.sql.Types.BIT :
                        if (val.booleanValue) {
                           writeIntParam(cols.columns[i].columnName, 1);
                           break;
                        }
                        writeIntParam(cols.columns[i].columnName, 0);
                        break;
                     case java.sql.Types.TINYINT :
                     case java.sql.Types.INTEGER :
                        writeIntParam(cols.columns[i].columnName, val.sizeValue);
                        break;
                     case java.sql.Types.BIGINT :
                        writeNVarcharParam(cols.columns[i].columnName, "" + val.longValue);
                        break;
                     case java.sql.Types.LONGVARBINARY :
                        writeStreamParam(cols.columns[i].columnName, val.streamValue, val.streamLength, 34);
                        break;
                     case java.sql.Types.BINARY :
                        writeBinaryParam(cols.columns[i].columnName, val.bytesValue);
                        break;
                     case java.sql.Types.LONGVARCHAR :
                        if (val.streamValue != null) {
                           writeStreamParam(cols.columns[i].columnName, val.streamValue, val.streamLength, 35);
                           break;
                        }
                        writeReaderParam(cols.columns[i].columnName, val.readerValue, val.streamLength);
                        break;
                     case java.sql.Types.NULL :
                        writeNVarcharParam(cols.columns[i].columnName, null);
                        break;
                     case java.sql.Types.CHAR :
                        // Strings over 8000 characters are sent as ntext, and shorter ones as
                        // nvarchar.
                        if (val.stringValue.length() > 8000) {
                           writeNTextParam(cols.columns[i].columnName, val.stringValue);
                           break;
                        }
                        writeNVarcharParam(cols.columns[i].columnName, val.stringValue);
                        break;
                     case java.sql.Types.DECIMAL :
                        writeDecimalParam(cols.columns[i].columnName, val.decimalValue);
                        break;
                     case java.sql.Types.FLOAT :
                     case java.sql.Types.DOUBLE :
                        writeFloatParam(cols.columns[i].columnName, val.doubleValue);
                        break;
                     case java.sql.Types.DATE :
                     case java.sql.Types.TIME :
                     case java.sql.Types.TIMESTAMP :
                        writeLongParam(cols.columns[i].columnName, val.timeValue);
                        break;
                     case 999 :
                        break;
                     default :
                        throw new JSQLException(connection, "No RPC mapping for type:" + val.status + " column:" + (i + 1), true);
                  }
               }
            }
         } else {
            // without column values an inserted row gets default values; the table name comes from the cursor SQL
            if (addRow && stmt.sqlText != null && stmt.fromTable == null) {
               int pos = stmt.sqlText.indexOf("FROM ");
               if (pos >= 0) {
                  pos = pos + 5;
                  int spc = stmt.sqlText.indexOf(' ', pos);
                  if (spc < 0) {
                     spc = stmt.sqlText.length();
                  }
                  stmt.fromTable = stmt.sqlText.substring(pos, spc);
               }
            }

            if (stmt.fromTable == null) {
               throw new JSQLException(connection, "No column parameter values to update row", true);
            }
            writeNVarcharParam(null, "INSERT " + stmt.fromTable + " DEFAULT VALUES");
         }
      }

      sendCommand((byte)3, queryTimeout);

      paramStates[0].reset((byte)-2); // done proc
      processPackets(connection, paramStates, 1, serverCursor, "putRow", false);
   }

   // Close the current open server side cursor
   protected final void closeCursor()
      throws JSQLException {
      if (cursorId == 0) {
         return;
      } // no cursor is open

      if (connection.isClosed()) {
         return;
      }

      appendString("sp_cursorclose " + cursorId);
      sendCommand((byte)1, queryTimeout);

      paramStates[0].reset((byte)-2); // done proc
      processPackets(connection, paramStates, 1, serverCursor, "closeCursor", false);

      cursorId = 0;
   }
}
