package com.zallevia.jsql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

public final class DataTypes
{
    // Days between 1900-01-01 and 1970-01-01, and seconds per day
    static final long DAYS_1900_TO_1970 =  25567;
    static final long SECONDS_PER_DAY   = 86400;
    
    /**
     * Read once at class load, so a later change to the default time zone is not seen by the
     * conversions below.
     */
    private static TimeZone defaultTimeZone = TimeZone.getDefault();
    private static int rawOffset = defaultTimeZone.getRawOffset();
    
    
    /**
     * Little-endian: the low byte comes first, so {0x34, 0x12} reads as 0x1234.
     */
    static short readShort(byte[] data, int offset) {
        return (short)((data[offset]&0xFF) | ((data[offset+1]&0xFF)<<8));
    }
    
    /**
     * Little-endian, like readShort. Bytes are masked with 0xFF so they do not sign-extend before
     * shifting.
     */
    static int readInt(byte[] data, int offset) {
        return ((data[offset+0]&0xFF)     | ((data[offset+1]&0xFF)<<8) |
                ((data[offset+2]&0xFF)<<16) | ((data[offset+3]&0xFF)<<24)) ;
    }
    

    /**
     * 
     * Get the major version of this release of the JDBC driver
     * 
     */
    public static int getMajorVersion() { return 2 ; }
    
        
    /** Get the build number as a String 
     * @return String
     */
    public static String getBuildNumber() 
    { 
        return "253";
    }
    
        
    /** Get the product name as a String
     * 
     * 
     * @return String
     */
    static String getProductName()
    {
        return "NetDirect JSQLConnect";
    }
        		
    /** Get the Driver Short Name as a String
     * 
     * 
     * @return String
     */
    static String getDriverShortName()
    {
        return "JSQL";
    }
        
    /**
    * IS a Call supported ?
    */

	public static boolean isSupportedCall( String procName){
		
		return false;
	}

    public static boolean isTextOrDateType(int dType)
    {    
        switch (dType)
        {
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
            return true;
        default: return false;
        }
    }
            	

     /**
      * When maxIsMALength is set, character and binary types are declared with length 8000,
      * otherwise with 255. Other types map to server type names, and anything unmapped falls
      * through to getSqlTypeName.
      */
     public static String getSqlTypeDeclaration(int sqlType, boolean maxIsMALength)
     {
        if (maxIsMALength)
    	{  if (sqlType == Types.CHAR)
    	      return "CHAR(8000)";
    	   else if (sqlType == Types.VARCHAR)
    	      return "VARCHAR(8000)";
    	   else if (sqlType == Types.BINARY)
    		  return "BINARY(8000)";
    	   else if (sqlType == Types.VARBINARY)
    	   	 return "VARBINARY(8000)";
    	}
    	else 
    	{
    		if (sqlType == Types.CHAR)
    		  return "CHAR(255)";
    	 	else if (sqlType == Types.VARCHAR)
    		  return "VARCHAR(255)";
    		else if (sqlType == Types.BINARY)
    		  return "BINARY(255)";
    		else if (sqlType == Types.VARBINARY)
    		  return "VARBINARY(255)";
    	}      
        switch (sqlType)
        {
        case Types.BIGINT: return "INTEGER";
        case Types.FLOAT: return "REAL";
        case Types.DOUBLE: return "FLOAT";
        case Types.REAL: return "REAL";
        case Types.LONGVARBINARY: return "IMAGE";
        case Types.LONGVARCHAR: return "TEXT";
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP: return "DATETIME";
        }
        return getSqlTypeName (sqlType);
     }
            		
	public static String getSqlTypeName(int dType)
	{   switch(dType)
	    {
	    case Types.BIGINT:return "BIGINT";
	    case Types.BINARY:return "BINARY";
	    case Types.BIT:return "BIT";
	    case Types.CHAR:return "CHAR";
	    case Types.DATE:return "DATE";
	    case Types.DECIMAL:return "DECIMAL";
	    case Types.DOUBLE:return "DOUBLE";
	    case Types.FLOAT:return "FLOAT";
	    case Types.INTEGER:return "INTEGER";
	    case Types.LONGVARBINARY:return "LONGVARBINARY";
	    case Types.LONGVARCHAR:return "LONGVARCHAR";
	    case Types.NULL: return "NULL";
	    case Types.NUMERIC: return	"NUMERIC";
	    case Types.OTHER: return	"OTHER";
	    case Types.REAL: return	"REAL";
	    case Types.SMALLINT: return	"SMALLINT";
	    case Types.TIME: return	"TIME";
	    case Types.TIMESTAMP: return	"TIMESTAMP";
	    case Types.TINYINT: return	"TINYINT";
	    case Types.VARBINARY:return "VARBINARY";
	    case Types.VARCHAR:return "VARCHAR";
	    }
	    // Codes not listed return "UNKNOWN" followed by the numeric code.
	    return "UNKNOWN"+ dType;
	 }
           
    /**
     * The first byte is the sign: 0 means negative, anything else positive. The remaining
     * lengthOfData-1 bytes are the magnitude, least significant first, and they are reversed into
     * the big-endian order BigInteger expects. Example: {1, 0x39, 0x30} gives magnitude {0x30,
     * 0x39}, which is +12345. A length of 1 yields zero.
     */
    public static BigInteger bytesToBigInteger( byte[] data
                                          ,int offset
                                          ,int lengthOfData
                                          ,int scale) throws JSQLException
    {
        byte dataSwitched[] = new byte [lengthOfData -1 ];
        System.arraycopy( data, offset, dataSwitched, 0 , lengthOfData -1);
        for (int i = 1; i < lengthOfData; i++)
            dataSwitched[lengthOfData - i - 1] = data[offset + i]; 
            		           
        int sign = 1;        
        if (data[offset + 0] == 0)
            sign = -1;
        
        BigInteger bigInt = new BigInteger(sign, dataSwitched);
        return bigInt;
    }

    
    /**
     * 
     * Convert the internal binary representation of a value into a BigDecimal.
     * The value is stored as a sign byte followed by the unscaled integer;
     * the number of digits after the decimal point is given as the <b>scale</b>
     * parameter
     * 
     * @param data      The data as a Binary Integer
     * @param offset 	The offset of the value to be converted
     * @param lengthOfData 	Length of this data
     * @param scale		The number of digits after the decimal place
     * @return			An Object of Type BigDecimal
     */
     public static BigDecimal bytesToBigDecimal(byte[] data
                                          ,int offset
                                          ,int lengthOfData
                                          ,int scale) throws JSQLException
    {
    	 // The scale places the decimal point: unscaled 12345 with scale 2 gives 123.45.
    	 BigInteger bigInt = bytesToBigInteger(data, offset,lengthOfData,scale);
    	 return new BigDecimal(bigInt, scale);
    }

    /**
     * Converts the internal binary representation of a  value into an Binary Decimal
     * of Money types
     * <p>
     * Money are stored as a 8/4  byte binary
     * MS SQL Stores Money in a scale of 4 digits
     * 
     * @param data      The data as a Binary Integer
     * @param offset 	The offset of the value to be converted
     * @param lengthOfData 	Length of this data
     * @return			An Object of Type BigDecimal
     */
    public static BigDecimal moneyBytesToBigDecimal(JSQLConnection connection
                                          			,byte[] data
                                          			,int offset
                                          			,int lengthOfData) throws JSQLException
    {
        // Money has four decimal places: unscaled 12345 becomes 1.2345. Each 4-byte group is
        // little-endian and is reversed here. For the 8-byte form the first group on the wire is
        // the high half. BigInteger(byte[]) reads two's complement, so the top bit carries the
        // sign. Any length other than 4 or 8 throws.
        short scale = 4; // MS SQL Use a fixed scale of 4 for money.
        byte dataSwitched[] = new byte [lengthOfData ];
        switch(lengthOfData)
        {
        case 4:
            dataSwitched[0] = data[offset + 3];
            dataSwitched[1] = data[offset + 2];
            dataSwitched[2] = data[offset + 1];
            dataSwitched[3] = data[offset + 0];
            break;
        case 8:
            dataSwitched[0] = data[offset + 3];
            dataSwitched[1] = data[offset + 2];
            dataSwitched[2] = data[offset + 1];
            dataSwitched[3] = data[offset + 0];
            dataSwitched[4] = data[offset + 7];
            dataSwitched[5] = data[offset + 6];
            dataSwitched[6] = data[offset + 5];
            dataSwitched[7] = data[offset + 4];
            break;
        default:
                throw new JSQLException (  connection
                          			   , "DataTypes::moneyBytesToBigDecimal Invalid data length:"+lengthOfData
                          			   , true);
        }
        BigInteger bigInt = new BigInteger(dataSwitched);
        return new BigDecimal(bigInt, scale);
    }
    
    /**
     * 
     *Convert the internal binary representation of a value into a Float
     * binary form 
     * 
     * @param data      The data as a Binary Integer
     * @param offset 	The offset of the value to be converted
     * @param lengthOfData 	Length of this data
     * @return			An Object of Type Float
     */
    public static Float bytesToFloat(JSQLConnection connection
                                  	 ,byte[] data
                                  	 ,int offset
                                   	 ,int lengthOfData ) throws JSQLException
     {
        Float v;
        
        // Only the 4-byte IEEE single form is accepted, read least significant byte first.
        switch(lengthOfData)
        {
        case 4:
            int i = (data[offset + 0]& 0xFF)
                |   ((data[offset + 1]&0xFF)<<8)
                |   ((data[offset + 2]&0xFF)<<16)
                |   ((data[offset + 3]&0xFF)<<24);
            v =  new Float(Float.intBitsToFloat(i));            
            return v;
        default: throw new JSQLException (  connection
                          			   , "DataTypes::bytesToFloat Invalid data length:"+lengthOfData
                          			   , true);
            
        }
     }
          
    
    /**
     *Convert the internal binary representation of a value into a Double
     * binary form 
     * 
     * @param data      The data as a Binary Integer
     * @param offset 	The offset of the value to be converted
     * @param lengthOfData 	Length of this data
     * @return			An Object of Type Double
     */
     public static Double bytesToDouble( JSQLConnection connection                             
                                    	,byte[] data
                                    	,int offset
                                    	,int lengthOfData ) throws JSQLException
     {
     	// Only the 8-byte IEEE double form is accepted. Every byte is masked with 0xFF so that
     	// none sign-extends into the upper bits.
     	switch(lengthOfData)
     	{
     	case 8:
            long l =   (data[offset +0]& 0xFF)
				  | (((long)data[offset +1]&0xFF)<<8)
		 		  | (((long)data[offset +2]&0xFF)<<16)
	 			  | (((long)data[offset +3]&0xFF)<<24)
	 			  | (((long)data[offset +4]&0xFF)<<32)
	 			  | (((long)data[offset +5]&0xFF)<<40)
	 			  | (((long)data[offset +6]&0xFF)<<48)
	 			  | (((long)data[offset +7]&0xFF)<<56);

            return new Double(Double.longBitsToDouble(l));
       default: throw new JSQLException (  connection
                          			   , "DataTypes::bytesToDouble Invalid data length:"+lengthOfData
                          			   , true);
         	
     	}
      }

     /* Adjust the number of millisec for timezone and daylight savings */
     private static long adjustForTimeZone(long millisec, boolean reverse)
     {
    	if (reverse)
        {	millisec -= rawOffset;
        }
        else 
        {	millisec += rawOffset;
        }
    	if (defaultTimeZone.inDaylightTime(new Date(millisec)))
    	{   long millisecPerHour = (60 *60 *1000);
    	    if (reverse)
    	    	millisec-= millisecPerHour;
    	    else 
    	    	millisec += millisecPerHour;    	
    	}
    	return millisec;
     }
     
     // Write an JDBC Timestamp record as a MS SQL binary date
     public static void writeTimestamp (long millisecUTC
    		 				 ,byte[] outData
    		 				 ,int offset
                     		   )
     {  long nanos = 0;
        boolean reverse = false;
        millisecUTC = adjustForTimeZone(millisecUTC,reverse);
        int days       = (int)(millisecUTC / 86400000);
        long remainder = (millisecUTC % 86400000) ;
        if (remainder < 0) { remainder += 86400000; days--; }
        // Milliseconds to 1/300-second ticks: 1000 ms gives 1000*100000000/333333333 = 300.
        nanos    =  (remainder * 100000000) /333333333; // Convert to   1/300 of a second
        
        int MSdays = (int)(days + 25567);
        int outputPos = offset;        
        outData[outputPos++] = (byte)((MSdays & 0x000000FF) >> 0);
        outData[outputPos++] = (byte)((MSdays & 0x0000FF00) >> 8);
        outData[outputPos++] = (byte)((MSdays & 0x00FF0000) >> 16);
        outData[outputPos++] = (byte)((MSdays & 0xFF000000) >> 24);

        outData[outputPos++] = (byte)((nanos & 0x000000FF) >> 0);
        outData[outputPos++] = (byte)((nanos & 0x0000FF00) >> 8);
        outData[outputPos++] = (byte)((nanos & 0x00FF0000) >> 16);
        outData[outputPos++] = (byte)((nanos & 0xFF000000) >> 24);
     }

     /**
      * The 8-byte form holds days since 1900-01-01 followed by 1/300-second ticks. The 4-byte form
      * holds two 16-bit fields: days, then minutes since midnight. The result is shifted back from
      * local wall-clock time to UTC. Any other length throws.
      */
     public static Timestamp bytesToTimestamp( JSQLConnection connection
                                          ,byte[] data
                                          ,int offset
                                          ,int lengthOfValue ) throws JSQLException 
     {
     int days;
     long nanos;
     Object datetime = null;
     long millisec;
     boolean reverse = true;

    switch(lengthOfValue)
    {
    case 4:
        days  =  (data[offset + 0]&0xFF)
                 | ((data[offset + 1]&0xFF)<<8);
        nanos =  (data[offset + 2]&0xff)
                 |((data[offset + 3]&0xff)<<8 );
        // Get number of millisecond from 1970
        millisec = 1000 *((days - DAYS_1900_TO_1970) * SECONDS_PER_DAY );
        millisec += (nanos * 1000 *60) ;      
        millisec = adjustForTimeZone(millisec,reverse);
        datetime = new Timestamp(millisec);
        break;
    case 8:
        days =    ((data[offset + 0]&0xFF))
                | ((data[offset + 1]&0xFF)  <<  8)
                | ((data[offset + 2]&0xFF)  << 16)
                | ((data[offset + 3]&0xFF)  << 24);
    
        nanos =    (data[offset + 4]&0xFF)
                |((data[offset + 5]&0xFF)     << 8)
                |((data[offset + 6]&0xFF)<<16)
                |((data[offset + 7]&0xFF)<<24);
    
        long milliseconds;
        milliseconds = 1000 *((days - DAYS_1900_TO_1970) * SECONDS_PER_DAY );
        // Ticks to milliseconds rounded to nearest: 300 ticks gives
        // (300*333333333+50000000)/100000000 = 1000.
        milliseconds += (( nanos * 333333333) + 50000000) / 100000000 ;
        milliseconds = adjustForTimeZone(milliseconds,reverse);
        datetime = new Timestamp(milliseconds);
        break;
    default: throw new JSQLException ( connection
                          			,"DataTypes::bytesToTimestamp Invalid data length:"+lengthOfValue
                          			,true );
    }
    return (Timestamp)datetime;    
    }
     

    public static Properties parseUrl(String url)
    {
       Properties prop = new   Properties();
       String urlText =url;
       String serverName = null;
       String databaseName = null;
       String portNumber = "1433";
       String portPrefix = "jdbc:JSQLConnect://";

       if (!urlText.startsWith(portPrefix))
            return null;
       urlText= urlText.substring(portPrefix.length());   

       boolean portFound = false;
       try 
       {
       // Delimiters are returned as tokens, so after the server part, items and delimiters
       // alternate.
       StringTokenizer st = new StringTokenizer(urlText,":/&?",true);
       
       prop.put(  "serverName"
    		      , st.nextToken());
       
       if ((st.nextToken()).equals(":")) 
       {	   
    	   prop.put( "portNumber"
    			    , st.nextToken());
           portFound = true;
           st.nextToken();
       }

       int count = 0;
       while (st.hasMoreTokens())
       {  String preName = st.nextToken();                 
          count++;
          // Even counts are the delimiters between items.
          if  ((count % 2) == 0) continue;
          StringTokenizer st2= new StringTokenizer(preName,"=",true);
          String propName = st2.nextToken();
          if (st2.hasMoreTokens())
          {
              st2.nextToken(); // skip the equals
              // A "name=" item with no value is dropped. An item without '=' becomes databaseName,
              // and a later one overrides an earlier one.
              if (st2.hasMoreTokens())
            	  prop.put(propName, st2.nextToken());
          }
          else prop.put("databaseName", propName);
       }
       }catch (NoSuchElementException nse) {}

       if (!portFound)
           prop.put("portNumber",portNumber);
       return prop;
     }
}
