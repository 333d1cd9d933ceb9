/*
 * Static helpers shared across the driver. They decode little-endian wire bytes into integers,
 * money values, floats, doubles and timestamps, and encode a timestamp into the eight-byte
 * day-plus-300ths form. They also convert GUID strings to and from bytes, map java.sql.Types codes
 * to names, and split a jdbc:JSQLConnect URL into Properties. The static initializer fills the hex
 * table that bytesToGUID indexes, and records the JDK version and whether the file encoding is
 * Cp1252. Timestamp encoding combines leapDayCount, isLeap and julianCalendarDays, while both
 * decoded timestamp forms pass through daysAndTimeToTimestamp. Several methods modify the Calendar
 * or Timestamp passed to them.
 */
package com.zallevia.jsql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimeZone;

final public class Util {

  private static final long baseDiffDays = 25567;
  private static final long secsinday = 24 * 60 * 60;

  /**
   * Value of the java.version system property, read once in the static block; set to "Unknown" if
   * reading the properties throws.
   */
  private static String jdkVersion;

  /**
   * True only when the trimmed file.encoding property equals Cp1252; stays false when the property
   * read is refused with a SecurityException.
   */
  private static boolean isCp1252 = false;

  /**
   * Uppercase hex digit for each nibble value 0 to 15, filled by the static block; bytesToGUID
   * indexes it directly by nibble.
   */
  private static char[] hex = null;
  /**
   * Days before the first of each month in a non-leap year, indexed by 1-based month; slot 0 is
   * never read because timestampToBytes shifts months to 1..12 first. For March, index 3 gives 59,
   * that is 31 + 28.
   */
  private static short[] julianCalendarDays =
  { -1, 0, 31, 59, 90, 120, 151,
     181, 212, 243, 273, 304, 334 };

  public static int majorVersion() { return 5; }

  public static String minorVersion() { return "94"; }

  static String getProgramName()
  {
    return "JSQL";
  }
  /**
   * With withVersion set, joins the name with majorVersion and minorVersion, giving
   * "JSQLConnect(5.94)"; otherwise returns the bare name.
   */
  static String nameAndVersion(boolean withVersion)
  {
    String name = "JSQLConnect";
    if (! withVersion) return name;
    return ( name + "(" + majorVersion() + "." + 
      minorVersion() + ")" );
  }

  private static TimeZone tzLocal;
  private static Integer longTime;
  private static Integer longDays;

  /**
   * Runs once when the class loads, so jdkVersion, hex and isCp1252 are set before any method
   * reads them.
   */
  static
  {
    try {
      jdkVersion = System.getProperties().getProperty("java.version");
    }
    catch (Exception e) {
      jdkVersion = "Unknown";
    }

    hex = new char[16];
    int j = 0;

    // Fills slots 0 to 9 with '0' to '9' and, in the next loop, slots 10 to 15 with 'A' to 'F', so
    // hex[n] is the digit for nibble n.
    for (int i = 0; i < 10; i++) {
      hex[j++] = (char)('0' + i);
    }

    for (int i = 0; i < 6; i++) {
      hex[j++] = (char)('A' + i);
    }

    TimeZone.getDefault();

    try {
      String sEnc = System.getProperty("file.encoding");
      if (sEnc.trim().equals("Cp1252")) isCp1252 = true;
    }
    catch (java.lang.SecurityException se) {
      ;
    }

  }

  /**
   * Looks up the local host's name; an UnknownHostException is rethrown as a JSQLException
   * carrying the lookup's message.
   */
  static String getHostName() throws JSQLException
  {
    try {
      InetAddress localhost = InetAddress.getLocalHost();
      String hostName = localhost.getHostName();
      return hostName;
    }
    catch (UnknownHostException uhe) {
      throw new JSQLException(null,
        uhe.getMessage(),
        "0",
        0,
        false
        );
    }
  }

  /**
   * Returns a SQL Server column type name for a java.sql.Types code. The four character and binary
   * types get a fixed length, 8000 when serverUses80 is set and 255 otherwise. Some types are
   * renamed, such as BIGINT to INTEGER, DOUBLE to FLOAT, and DATE, TIME and TIMESTAMP to DATETIME;
   * all others fall back to javaSqlTypeToString.
   */
  public static String javaSqlTypeToSQLServerString(int iType,
    boolean serverUses80)
  {
    String result = null;

    if (serverUses80)
    {
      if (iType == java.sql.Types.CHAR) return "CHAR(8000)";
      if (iType == java.sql.Types.VARCHAR) return "VARCHAR(8000)";
      if (iType == java.sql.Types.BINARY) return "BINARY(8000)";
      if (iType == java.sql.Types.VARBINARY) return "VARBINARY(8000)";
    }
    else
    {
      if (iType == java.sql.Types.CHAR) return "CHAR(255)";
      if (iType == java.sql.Types.VARCHAR) return "VARCHAR(255)";
      if (iType == java.sql.Types.BINARY) return "BINARY(255)";
      if (iType == java.sql.Types.VARBINARY) return "VARBINARY(255)";
    }

    switch(iType)
    {
      case java.sql.Types.BIGINT: { result = "INTEGER"; break; }
      case java.sql.Types.FLOAT: { result = "REAL"; break; }
      case java.sql.Types.DOUBLE: { result = "FLOAT"; break; }
      case java.sql.Types.LONGVARCHAR: { result = "TEXT"; break; }
      case java.sql.Types.LONGVARBINARY: { result = "IMAGE"; break; }
      case java.sql.Types.DATE: { result = "DATETIME"; break; }
      case java.sql.Types.TIME: { result = "DATETIME"; break; }
      case java.sql.Types.TIMESTAMP: { result = "DATETIME"; break; }
      default: result = javaSqlTypeToString(iType);
    }

    return result; 
  }

  /**
   *  @return A string describing the passed in type. Used for debugging
   *    and errors.
   */
  public static String javaSqlTypeToString(int iType)
  {
    String result = null;

    switch(iType)
    {
      case java.sql.Types.BIGINT: { result = "BIGINT"; break; }
      case java.sql.Types.BINARY: { result = "BINARY"; break; }
      case java.sql.Types.BIT: { result = "BIT"; break; }
      case java.sql.Types.CHAR: { result = "CHAR"; break; }
      case java.sql.Types.DATE: { result = "DATE"; break; }
      case java.sql.Types.DECIMAL: { result = "DECIMAL"; break; }
      case java.sql.Types.DOUBLE: { result = "DOUBLE"; break; }
      case java.sql.Types.FLOAT: { result = "FLOAT"; break; }
      case java.sql.Types.INTEGER: { result = "INTEGER"; break; }
      case java.sql.Types.LONGVARBINARY: { result = "LONGVARBINARY"; break; }
      case java.sql.Types.LONGVARCHAR: { result = "LONGVARCHAR"; break; }
      case java.sql.Types.NULL: { result = "NULL"; break; }
      case java.sql.Types.NUMERIC: { result = "NUMERIC"; break; }
      case java.sql.Types.OTHER: { result = "OTHER"; break; }
      case java.sql.Types.REAL: { result = "REAL"; break; }
      case java.sql.Types.SMALLINT: { result = "SMALLINT"; break; }
      case java.sql.Types.TIME: { result = "TIME"; break; }
      case java.sql.Types.TIMESTAMP: { result = "TIMESTAMP"; break; }
      case java.sql.Types.TINYINT: { result = "TINYINT"; break; }
      case java.sql.Types.VARBINARY: { result = "VARBINARY"; break; }
      case java.sql.Types.VARCHAR: { result = "VARCHAR"; break; }
      // An unlisted code yields "UNKNOWN" followed directly by its decimal value, with no
      // separator.
      default: result = "UNKNOWN" + String.valueOf(iType);
    }

    return result;
  }

  /**
   *  Reads a sign byte (0 means negative) followed by a little-endian
   *  magnitude of len - 1 bytes.
   */
  public static BigInteger bytesToBigInteger(byte[] data, int nOffset, 
    int len, int nScale) throws JSQLException
  {
    // The magnitude holds len - 1 bytes, and the loop below stores them in reverse so the last
    // wire byte becomes the most significant, as BigInteger expects. Bytes 1, 0x39, 0x30 with len
    // 3 give magnitude 0x30 0x39, which is 12345, positive because the sign byte is not 0.
    byte[] x = new byte[len - 1];
    System.arraycopy(data, nOffset + 0, x, 0, len - 1);

    for (int i = 1; i < len; i++)
    {
      x[len - i - 1] = data[nOffset + i];
    }

    int nSign = 1;
    // Any sign byte other than 0 counts as positive.
    if (data[nOffset + 0] == 0) nSign = -1;

    BigInteger bi = new BigInteger(nSign, x);
    return bi;
  }

  public static BigDecimal bytesToBigDecimal(byte[] data, int nOffset, 
    int len, int nScale) throws JSQLException
  {
    BigInteger bi = Util.bytesToBigInteger(data, nOffset, len, nScale);

    // The decoded integer is the unscaled value, so 12345 with nScale 2 becomes 123.45.
    BigDecimal bd = new BigDecimal(bi, nScale);

    return bd;
  }

  /**
   * Decodes a 4- or 8-byte money value into a BigDecimal with four decimal places. Each 4-byte
   * group is little-endian, and in the 8-byte form the first group is the high half, so the bytes
   * are rearranged into one big-endian array for BigInteger. Hex 10 27 00 00 becomes 00 00 27 10,
   * which is 10000, giving 1.0000.
   */
  public static BigDecimal moneyBytesToBigDecimal(JSQLConnection con1, 
    byte[] bIn, int nOffset, int len) throws JSQLException
  {
    byte[] b = new byte[len];

    switch (len)
    {
      case 4:
      {
        // Change from bIn format to b format (reverse)
        b[0] = bIn[nOffset + 3];
        b[1] = bIn[nOffset + 2];
        b[2] = bIn[nOffset + 1];
        b[3] = bIn[nOffset + 0];
        break;
      }

      case 8:
      {
        // Change from bIn format to b format (reverse)
        b[0] = bIn[nOffset + 3];
        b[1] = bIn[nOffset + 2];
        b[2] = bIn[nOffset + 1];
        b[3] = bIn[nOffset + 0];
        b[4] = bIn[nOffset + 7];
        b[5] = bIn[nOffset + 6];
        b[6] = bIn[nOffset + 5];
        b[7] = bIn[nOffset + 4];
        break;
      }

      // Any other length is reported through JSQLException.makeFromDriverError.
      default:
      {
        JSQLException.makeFromDriverError(con1, null, 
          "DataTypes::moneyBytesToBigDecimal Invalid data length:" +
          String.valueOf(len), null, true);
      }
    }

    // BigInteger(byte[]) reads two's complement, so a set top bit yields a negative amount.
    BigInteger bi = new BigInteger(b);
    BigDecimal bd = new BigDecimal(bi, 4);

    return bd;
  }

  /**
   * Assembles four little-endian bytes into IEEE 754 single-precision bits; any length but 4 is
   * reported as a driver error.
   */
  public static Float bytesToFloat(JSQLConnection con1, 
    byte[] bIn, int nOffset, int len) throws JSQLException
  {
    switch (len)
    {
      case 4:
      {
        int part1 = (bIn[nOffset + 0] & 0xFF);
        int part2 = (bIn[nOffset + 1] & 0xFF) << 8;
        int part3 = (bIn[nOffset + 2] & 0xFF) << 16;
        int part4 = (bIn[nOffset + 3] & 0xFF) << 24;
        int bits = part1 | part2 | part3 | part4;

        Float f = new Float(Float.intBitsToFloat(bits));

        return f;
      }

      default:
      {
        JSQLException.makeFromDriverError(con1, null, 
          "DataTypes.bytesToFloat Invalid data length:" +
          String.valueOf(len), null, true);

        return null;
      }
    }
  }

  /**
   * Works like bytesToFloat for an 8-byte little-endian double. The 0xFFl masks widen each byte to
   * long before shifting, because an int shift by 32 or more would wrap its distance.
   */
  public static Double bytesToDouble(JSQLConnection con1, 
    byte[] bIn, int nOffset, int len) throws JSQLException
  {
    switch (len)
    {
      case 8:
      {
        long part1 = (bIn[nOffset + 0] & 0xFFl);
        long part2 = (bIn[nOffset + 1] & 0xFFl) << 8;
        long part3 = (bIn[nOffset + 2] & 0xFFl) << 16;
        long part4 = (bIn[nOffset + 3] & 0xFFl) << 24;
        long part5 = (bIn[nOffset + 4] & 0xFFl) << 32;
        long part6 = (bIn[nOffset + 5] & 0xFFl) << 40;
        long part7 = (bIn[nOffset + 6] & 0xFFl) << 48;
        long part8 = (bIn[nOffset + 7] & 0xFFl) << 56;

        long bits = part1 | part2 | part3 | part4 | part5 |
          part6 | part7 | part8;

        Double d = new Double(Double.longBitsToDouble(bits));

        return d;
      }

      default:
      {
        JSQLException.makeFromDriverError(con1, null, 
          "DataTypes.bytesToDouble Invalid data length:" +
          String.valueOf(len), null, true);

        return null;
      }
    }
  }

  /**
   * Counts Gregorian leap years among year offsets 0 to year - 1 when offset 0 is 1753, which is
   * how timestampToBytes calls it. year >> 2 counts every fourth offset, l counts the century
   * years, and (l + 1) >> 2 adds back those divisible by 400. For year 248 (2001) this is 62 - 3 +
   * 1 = 60. Negative input gives 0.
   */
  public static int leapDayCount(int year)
  {
    if (year < 0) return 0;
    long l = (year + 52) / 100;

    return (int)((year >> 2) - l + (l + 1 >> 2));
  }

  public static boolean isLeap(int year)
  {
    // Gregorian rule: multiples of 400 are leap, other multiples of 100 are not, other multiples
    // of 4 are; so 2000 is leap and 1900 is not.
    if (year % 400 == 0) return true;

    return (year % 100 != 0) && (year % 4 == 0);
  }

  /**
   *  Converts a milliSecond value to a SQL Server Datetime wrapped in a byte[].
   *  May or may not include a Calendar object.
   *  @param ms number of milliSeconds since January 1, 1970
   *  @param bInto destination byte array
   *  @param offset where in destination array to start
   *  Cannot assume that bInto is empty - eg when writing 
   *     output parameters.
   *  bInto byte[] is NOT assumed to be > 8 bytes long beyond the index 
   *    of 'offset'.
   */
  public static void timestampToBytes(long ms, Calendar cal, byte[] bInto, 
    int offset)
  {
    long msInDay = 0;
    int days = 0;

    java.sql.Timestamp timestamp = new java.sql.Timestamp(ms);

    final int BASE_YEAR = 1753; // January 1, 1753
    final int BASE_BIAS = 53690;
    final int numNanoPer300thSec = 3333333;

    int nHours = 0;
    int nMinutes = 0;
    int nSecs = 0;
    int nNanos = 0;
    int nYear = 0;
    int nDate = 0;
    int nMonth = 0;

    // With a Calendar, fields are read in that Calendar's time zone and the caller's Calendar is
    // left set to ms. Without one, the deprecated Timestamp getters give fields in the JVM default
    // time zone. Nanoseconds come from the Timestamp either way.
    if (cal != null)
    {
      cal.setTime(new java.util.Date(ms));

      nYear = cal.get(Calendar.YEAR);
      nDate = cal.get(Calendar.DATE);
      nMonth = cal.get(Calendar.MONTH);
      nHours = cal.get(Calendar.HOUR_OF_DAY);      
      nMinutes = cal.get(Calendar.MINUTE);   
      nSecs = cal.get(Calendar.SECOND);
      nNanos = timestamp.getNanos();
    }
    else
    {
      nYear = timestamp.getYear();
      nYear += 1900;
      nDate = timestamp.getDate();
      nMonth = timestamp.getMonth();
      nHours = timestamp.getHours();
      nMinutes = timestamp.getMinutes();
      nSecs = timestamp.getSeconds();
      nNanos = timestamp.getNanos();
    }

    // Calendar months are 0-based; shifting them to 1..12 matches the julianCalendarDays index.
    nMonth++;

    // Counts days from 1753: whole years of 365 days, plus leap days from leapDayCount, the days
    // before the month and the day of month. The extra February 29 is added only for months after
    // February.
    nYear -= BASE_YEAR;
    days = (nYear * 365 + leapDayCount(nYear)) + julianCalendarDays[nMonth] +
      nDate;

    if (nMonth > 2 && isLeap(nYear + BASE_YEAR)) days++;

    // For the first of January 1753, days is 1 at this point, so the stored value is -BASE_BIAS.
    days = (days - BASE_BIAS) - 1;
    // Time of day in 300ths of a second: 1,080,000 per hour, 18,000 per minute, 300 per second,
    // plus whole 300ths from the nanoseconds. At 12:00:00.5 this is 12,960,000 + 150 = 12,960,150,
    // well within int range.
    msInDay = (long)(nHours * 60 * 300 * 60 + 
      nMinutes * 300 * 60 + 
      nSecs * 300 + 
      nNanos / numNanoPer300thSec);

    // Rounds to the nearest 300th; in the example above, the 50-nanosecond remainder is below half
    // of 3,333,333 and is dropped.
    if ((nNanos % numNanoPer300thSec) > (numNanoPer300thSec / 2))
      msInDay++;

    // Writes eight bytes from offset, the day count then the 300ths count, each little-endian,
    // overwriting whatever bInto held there.
    int i = offset;

    // This is 4 bytes - day of the ms time
    bInto[i++] = (byte)((days & 0x000000FF) >> 0);
    bInto[i++] = (byte)((days & 0x0000FF00) >> 8);
    bInto[i++] = (byte)((days & 0x00FF0000) >> 16);
    bInto[i++] = (byte)((days & 0xFF000000l) >> 24);

    // This is 4 bytes - timefractionof 300ths sec in a day
    bInto[i++] = (byte)((msInDay & 0x00000000000000FFl) >> 0);
    bInto[i++] = (byte)((msInDay & 0x000000000000FF00l) >> 8);
    bInto[i++] = (byte)((msInDay & 0x0000000000FF0000l) >> 16);
    bInto[i++] = (byte)((msInDay & 0x00000000FF000000l) >> 24);
  }

  /**
   * Builds a Timestamp from a day count and a time in 300ths of a second since midnight. The
   * deprecated constructor takes year 0 as 1900 and month 0 as January, and it normalizes
   * out-of-range fields. So after the increment, days 0 becomes the first of January 1900, and a
   * minute count up to 1439 rolls into hours.
   */
  public static java.sql.Timestamp daysAndTimeToTimestamp(int days, int time,
    Calendar cal)
  {
    int rawDate = days;

    // Our base time is different to that used by SQL Server
    // So we increase by one.
    rawDate++;

    long ltime = 0;
    long ldays = 0;

    int rawTime = time;

    // Splits the time into whole minutes, then whole seconds of the remaining 300ths, then the
    // leftover 300ths scaled to nanoseconds through float arithmetic.
    int minutes = rawTime / (60 * 300);
    float milliSecs = (float)(rawTime % (60 * 300));
    int seconds = (int)(milliSecs / 300);
    milliSecs -= (float)(seconds * 300);
    int nanoSecs = (int)((milliSecs / (float)300) * 1000000000);

    // 1,000,000 nanoseconds is one millisecond, so the block below rounds nanoSecs to the nearest
    // millisecond. A leftover of 1 (about 3,333,333 ns) becomes 3 ms, and 2 (about 6,666,666 ns)
    // becomes 7 ms.
    int NANOS_PER_SEC = 1000000;

    int remainder = nanoSecs % NANOS_PER_SEC;

    if (remainder > 0)
    {
      nanoSecs = (nanoSecs / NANOS_PER_SEC) * NANOS_PER_SEC;

      if ( remainder > (NANOS_PER_SEC / 2) )
        nanoSecs += NANOS_PER_SEC;
    }

    java.sql.Timestamp result = new java.sql.Timestamp(0, 0, rawDate, 0, 
      minutes, seconds, nanoSecs);

    // With a Calendar, the field values are reapplied in that Calendar's zone and the instant is
    // read back. setNanos then replaces the whole fraction of a second, discarding any
    // milliseconds the Calendar carried; the caller's Calendar is left modified.
    if (cal != null)
    {
      cal.set(result.getYear() + 1900,
        result.getMonth(),
        result.getDate(),
        result.getHours(),
        result.getMinutes(),
        result.getSeconds());

      result = new java.sql.Timestamp(cal.getTime().getTime());
      result.setNanos(nanoSecs);
    }
    // Without a Calendar this is left as local time, as an SQL datetime
    // contains no time zone info.

    return result;
  }

  /**
   * The 4-byte form is two unsigned little-endian 16-bit values, days then minutes; the 8-byte
   * form is two little-endian 32-bit values, days then 300ths of a second. Minutes are multiplied
   * by 18000, the 300ths in a minute, so both forms reach daysAndTimeToTimestamp in one unit.
   * Other lengths go to makeFromDriverError, and result is set only in the two decoding cases.
   */
  public static java.sql.Timestamp bytesToTimestamp(JSQLConnection con1, 
    byte[] bIn, int nOffset, int len, Calendar cal) throws JSQLException
  {
    java.sql.Timestamp result = null;
    int b1, b2;

    switch (len)
    {
      case 4:
      {
        int days, time;

        b1 = ((int)bIn[nOffset + 0]) & 0x00FF;
        b2 = ((int)bIn[nOffset + 1] & 0x00FF) << 8;
        days = b2 | b1;

        b1 = ((int)bIn[nOffset + 2]) & 0x00FF;
        b2 = ((int)bIn[nOffset + 3] & 0x00FF) << 8;
        time = b2 | b1;

        result = Util.daysAndTimeToTimestamp(days, time * 18000, cal);
        break;
      }

      case 8:
      {
        int days, time;

        b1 = ((int)bIn[nOffset + 0]) & 0x00FF;
        b2 = ((int)bIn[nOffset + 1] & 0x00FF) << 8;
        int b3 = ((int)bIn[nOffset + 2] & 0x00FF) << 16;
        int b4 = ((int)bIn[nOffset + 3] & 0x00FF) << 24;
        // Four bytes fill all 32 bits, so a set high bit gives a negative int in two's complement.
        days = b4 | b3 | b2 | b1;

        b1 = ((int)bIn[nOffset + 4]) & 0x00FF;
        b2 = ((int)bIn[nOffset + 5] & 0x00FF) << 8;
        b3 = ((int)bIn[nOffset + 6] & 0x00FF) << 16;
        b4 = ((int)bIn[nOffset + 7] & 0x00FF) << 24;
        time = b4 | b3 | b2 | b1;

        result = Util.daysAndTimeToTimestamp(days, time, cal);

        break;
      }

      default:
      {
        JSQLException.makeFromDriverError(con1, null, 
          "DataTypes.bytesToTimestamp Invalid data length:" +
          String.valueOf(len), null, true);
      }
    }

    return result;
  }

  /**
   *  Intended to be an independent but shared
   *  utility for parsing a JDBC URL of the following form
   *  jdbc:JSQLConnect://localhost/databasename
   */
  public static java.util.Properties parseUrl(String url)
  {
    String tmpUrl = url;
    String serverName = null;
    String databaseName = null;
    String sPort = null;
    int tokens = 0;

    java.util.Properties p = new java.util.Properties();

    String sPrefix = "jdbc:JSQLConnect://";

    // Returns null when the prefix is absent; the match is case-sensitive.
    if (! tmpUrl.startsWith(sPrefix)) return null;

    tmpUrl = tmpUrl.substring(sPrefix.length());

    try
    {
      // Delimiters are returned as tokens, so with well-formed input content and delimiters
      // alternate; the first token, up to the first delimiter, is the server part.
      StringTokenizer tokenizer = new StringTokenizer(tmpUrl, 
        "/&?;", 
        true);

      String ServerAndPort = tokenizer.nextToken();

      // Cases to test for
      //        fe80:0:0:0:2d6b:8480:c06f:1b10%10
      //        [::1]
      //        ::1
      //        fe80:0:0:0:2d6b:8480:c06f:1b10
      //        fe80:0:0:0:2d6b:8480:a.b.c.e
      //        a.b.c.d
      //        [a.b.c.d]
      //        a.b.c.d:1433
      //        [a.b.c.d:1433]
      //        a.b.c.d@domain1
      //        [a.b.c.d@domain1]
      //        [a.b.c.d@domain1:1433]
      //        fe80:0:0:0:2d6b:8480:c06f:1b10
      //        [fe80:0:0:0:2d6b:8480:c06f:1b10]
      //        [fe80:0:0:0:2d6b:8480:c06f:1b10@domain1]
      //        fe80:0:0:0:2d6b:8480:a.b.c.e a.b.c.d myserver
      //        a.b.c.d myserver
      //        ::1 myserver

      // A bracketed address may be followed by ":port"
      StringTokenizer addressTokenizer = new StringTokenizer(
        ServerAndPort.trim(), 
        "[]", true);
      // A "[" token marks a bracketed address: the name is the text up to "]", and anything after
      // it is read as ":port". For "[::1]:1433" the name is "::1", and ":1433" splits into two
      // tokens, giving port 1433.
      String tmp = addressTokenizer.nextToken();

      if (tmp.equals("["))
      {
        tmp = addressTokenizer.nextToken();
        serverName = tmp;
        p.put("serverName", serverName);
        tmp = addressTokenizer.nextToken();

        if (addressTokenizer.hasMoreTokens())
        {
          tmp = addressTokenizer.nextToken();
          addressTokenizer = new StringTokenizer(tmp.trim(), ":", true);
          tokens = addressTokenizer.countTokens();

          if (tokens == 2)
          {
            tmp = addressTokenizer.nextToken();
            sPort = addressTokenizer.nextToken();
            p.put("portNumber", sPort);
          }
        }
      }
      else
      {
        // ServerAndPort might look like any of the following:
        //   a.b.c.d
        //   a.b.c.d myserver
        //   a.b.c.d:1433
        //   a.b.c.d:1433 myserver
        // So let's again tokenize it...
        addressTokenizer = new StringTokenizer(ServerAndPort.trim(), 
          ":.", true);
        tokens = addressTokenizer.countTokens();

        // Seventeen tokens means eight groups with seven separators, then ":" and a port, as in
        // "fe80:0:0:0:2d6b:8480:c06f:1b10:1433". The first fifteen tokens are rejoined as the
        // server name and the last token is the port.
        if (tokens == 17)
        {
          serverName = "";

          StringBuilder serverNameStringBuilder = new StringBuilder();

          for (int i = 0; i < 15; i++)
          {
            serverNameStringBuilder.append(addressTokenizer.nextToken());
          }

          p.put("serverName", serverNameStringBuilder.toString());
          tmp = addressTokenizer.nextToken();
          sPort = addressTokenizer.nextToken();
          p.put("portNumber", sPort);
        }
        else
        {
          // Split on ":".
          addressTokenizer = new StringTokenizer(ServerAndPort.trim(), 
            ":", true);
          tokens = addressTokenizer.countTokens();

          // One token is a bare name, and three are name, ":" and port, as in "a.b.c.d:1433"; a
          // two-token form such as "host:" keeps only the name. "::1" is excluded because it also
          // splits into three tokens and would otherwise yield ":" as the name.
          if ((tokens <= 3) && (! ServerAndPort.equals("::1")) )
          {
            // 1 and 3 are ok.
            serverName = addressTokenizer.nextToken();
            p.put("serverName", serverName);

            if (tokens == 3)
            {
              tmp = addressTokenizer.nextToken();
              sPort = addressTokenizer.nextToken();
              p.put("portNumber", sPort);
            }
          }
          else
          {
            // Anything else, e.g. ::1, is taken as the server name as is
            serverName = ServerAndPort;
            p.put("serverName", serverName);
          }
        }
      }

      // Skips the delimiter after the server part; if there is none, this throws
      // NoSuchElementException and the properties gathered so far are returned.
      tmp = tokenizer.nextToken();

      int n = 0;

      while (tokenizer.hasMoreTokens())
      {
        tmp = tokenizer.nextToken();
        n++;

        // Odd-numbered tokens are content and even ones are delimiters. Content with "=" and a
        // value becomes that key and value, while "key=" with no value is dropped. Content with no
        // "=" is taken as databaseName, so "host:1433/pubs;user=sa" gives databaseName pubs and
        // user sa.
        if (n % 2 != 0)
        {
          StringTokenizer t = new StringTokenizer(tmp, "=", true);

          String sToken = t.nextToken();

          if (t.hasMoreTokens())
          {
            t.nextToken();

            if (t.hasMoreTokens())
            {
              String sValue = t.nextToken();
              p.put(sToken, sValue);
            }
          }
          else
          {
            p.put("databaseName", sToken);
          }
        }
      }
    }
    catch (NoSuchElementException nsme)
    { 
      // An incomplete URL ends parsing here instead of failing, and the caller gets whatever
      // properties were set before the missing token.
      ; 
    }

    return p;
  }

  /**
   * Maps SMALLINT to INTEGER, NUMERIC to DECIMAL, VARBINARY and BLOB to BINARY, REAL to FLOAT, and
   * CLOB, JAVA_OBJECT, OTHER, REF and STRUCT to CHAR; every other code is returned unchanged.
   */
  public static final int nullType(int t)
  {
    if (t == java.sql.Types.SMALLINT) return java.sql.Types.INTEGER;
    if (t == java.sql.Types.NUMERIC) return java.sql.Types.DECIMAL;
    if (t == java.sql.Types.VARBINARY) return java.sql.Types.BINARY;
    if (t == java.sql.Types.REAL) return java.sql.Types.FLOAT;

    if (t == java.sql.Types.JAVA_OBJECT ||
      t == java.sql.Types.OTHER ||
      t == java.sql.Types.REF ||
      t == java.sql.Types.STRUCT) return java.sql.Types.CHAR;

    if (t == java.sql.Types.BLOB) return java.sql.Types.BINARY;

    if (t == java.sql.Types.CLOB) return java.sql.Types.CHAR;

    return t;
  }

  /**
   * Parses hex digit pairs into bytes, skipping dashes. Bytes 0 to 3 are stored reversed, 4 with 5
   * and 6 with 7 swapped, and the rest in order, so "00112233-4455-6677-..." starts 33 22 11 00 55
   * 44 77 66. The array is as long as the input string, so slots past the decoded bytes stay zero.
   */
  public static byte[] GUIDToBytes(String guid)
  {
    int l = guid.length();

    byte[] b = new byte[l];

    int x = 0;
    int y = 0;

    while (x < l)
    {
      char c = Character.toUpperCase(guid.charAt(x++));

      if (c == '-') continue;

      // High nibble
      byte bVal1 = 0;

      // Only '0'-'9' and 'A'-'F' (or 'a'-'f', upper-cased above) map to 0-15.
      if (c >= 'A')
      {
        bVal1 = (byte)(c - 'A' + 0x0A);
      }
      else
      {
        bVal1 = (byte)(c - '0');
      }

      // Multiplying by 0x10 moves the first digit into the high nibble. As a byte this wraps for
      // digits 8 and above, but adding the low nibble still gives the right bit pattern: -128 + 15
      // casts to 0x8F.
      bVal1 = (byte)(bVal1 * 0x10);

      c = Character.toUpperCase(guid.charAt(x++));
      byte bVal2 = 0;
      if (c >= 'A')
      {
        bVal2 = (byte)(c - 'A' + 0x0A);
      }
      else
      {
        bVal2 = (byte)(c - '0');
      }

      // z maps decode position y to its storage slot, reversing slots 0 to 3 and swapping 4 with 5
      // and 6 with 7; positions 8 and up keep their index.
      int z = y;

      if (y == 0) z = 3;

      if (y == 1) z = 2;

      if (y == 2) z = 1;

      if (y == 3) z = 0;

      if (y == 4) z = 5;

      if (y == 5) z = 4;

      if (y == 6) z = 7;

      if (y == 7) z = 6;

      b[z] = (byte)(bVal1 + bVal2);

      y++;
    }

    return b;
  }

  /**
   * Reverses GUIDToBytes, printing b[3] to b[0], b[5] b[4], b[7] b[6], then b[8] to b[15] in
   * order. The output is uppercase hex in 8-4-4-4-12 groups, and b needs at least 16 bytes.
   */
  public static String bytesToGUID(byte[] b)
  {
    StringBuffer sb = new StringBuffer();

    // Bytes 0, 1, 2, 3
    for (int i = 0; i < 4; i++)
    {
      // & 0xF0 then >> 4 picks the upper four bits as an index 0 to 15, even for negative bytes.
      sb.append(hex[(b[(3 - i)] & 0xF0) >> 4]);
      sb.append(hex[b[(3 - i)] & 0x0F]);
    }

    sb.append("-");

    // Bytes 4, 5
    for (int i = 0; i < 2; i++)
    {
      sb.append(hex[(b[(5 - i)] & 0xF0) >> 4]);
      sb.append(hex[b[(5 - i)] & 0x0F]);
    }

    sb.append("-");

    // Bytes 6, 7
    for (int i = 0; i < 2; i++)
    {
      sb.append(hex[(b[(7 - i)] & 0xF0) >> 4]);
      sb.append(hex[b[(7 - i)] & 0x0F]);
    }

    sb.append("-");

    // Bytes 8, 9
    for (int i = 0; i < 2; i++)
    {
      sb.append(hex[(b[(8 + i)] & 0xF0) >> 4]);
      sb.append(hex[b[(8 + i)] & 0x0F]);
    }

    sb.append("-");

    // Bytes 10, 11, 12, 13, 14, 15
    for (int i = 0; i < 6; i++)
    {
      sb.append(hex[(b[(10 + i)] & 0xF0) >> 4]);
      sb.append(hex[b[(10 + i)] & 0x0F]);
    }

    return new String(sb);
  }

  public static JSQLException notSupportedBySQLServer(String s) 
    throws JSQLException
  {
    // Reports s followed by " not supported by MS SQL Server" with SQLState 0A000; the method's
    // own return value is always null.
    JSQLException.makeFromDriverError(null, null, 
      s + " not supported by MS SQL Server", "0A000", false);

    return null;
  }

  /**
   *  This routine accepts a dbName,
   *  and returns a version of it that's valid for SQL Server. So digits only
   *  ("123)"become "\"123\"").
   */
  public static String dbName(String s)
  {
    // Null and empty strings come back as they are; any non-digit character leaves the name
    // unquoted, so "db1" stays db1.
    if (s == null) return null;

    int l = s.length();
    if (l == 0) return s;

    boolean numeric = true;
    for (int i = 0; i < l; i++)
    {
      char c = s.charAt(i);
      if ((c < '0') || (c > '9'))
      {
        numeric = false;
        break;
      }
    }

    if (! numeric) return s;

    return ("\"" + s + "\"");
  }

  /**
   *  Alas, the only bigInt value right now is a precision of 8.
   *
   */
  public static boolean isBigInt(int type, int dispSize)
  {
    if (type == 38 && dispSize == 8) return true;

    return false;
  }

  public static void println(String msg)
  {
    System.out.println(msg);
  }

  public static void print(String msg)
  {
    System.out.print(msg);
  }

  public static java.sql.Date convertTimestampToDate(java.sql.Timestamp ts)
  {
    // Changes the passed Timestamp itself, clearing hours, minutes and seconds in the JVM default
    // time zone, then builds a Date from its instant; the fractional second is not cleared.
    ts.setHours(0);
    ts.setMinutes(0);
    ts.setSeconds(0);

    return new java.sql.Date(ts.getTime());
  }

  public static Timestamp stripTimestampDate(java.sql.Timestamp ts)
  {
    // Moves the passed Timestamp to the first of January 1970 in the JVM default zone, keeping its
    // time of day, and also modifies the argument. The returned copy is built from milliseconds,
    // so nanoseconds finer than a millisecond are not carried over.
    ts.setYear(70);
    ts.setMonth(0);
    ts.setDate(1);

    return new java.sql.Timestamp(ts.getTime());
  }

  /**
   * Both values are fixed once the static block has run.
   */
  public static String getJDKVersion() { return jdkVersion; }
  public static boolean getCp1252() { return isCp1252; }

}
