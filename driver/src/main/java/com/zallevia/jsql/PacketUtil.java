package com.zallevia.jsql;

import java.io.IOException;

/**
 *
 *  This class contains static helper functions for the TDS stream.
 *  These functions work close to the bits and bytes and therefore are all
 *  static.
 *
 */
public class PacketUtil 
    {
    // Length formats used by Token Length routines
    public static final int TC_Zero_Length          =   1;  // No length field
    public static final int TC_Fixed_Length         =   2;  // Lookup Table
    public static final int TC_Variable_Length      =   3;  // 1, 2 or 4 byte length
    public static final int TC_Variable_Count       =   4;

    // These are the types of packets sent to/from the server
    public static final int PT_SQLBatch             =   1;
    /**
     * These PT_ values are internal numbers, not the byte on the wire; getPacketType maps one onto
     * the other.
     */
    public static final int PT_PreTDS7Login         =   2;
    public static final int PT_RPC                  =   3; // RPC Request
    public static final int PT_Response             =   4; // Table Response
    public static final int PT_Attenion             =   5; // Terminate Query
    public static final int PT_BulkLoad             =   6;
    public static final int PT_TransactionManagerRequest = 7;
    public static final int PT_Logon7               =   8;
    public static final int PT_SSPI                 =   9;
    public static final int PT_PreLogin             =   10;
    public static final int PT_Unknown              =   11;


	// These are the different tokens we deal with. The TT_ indicates a TokenType
	public static final int TT_ALTMETADATA					= 1;
	/**
	 * These are internal numbers too. getTokenType maps the stream codes onto them, and TokenName
	 * prints them.
	 */
	public static final int TT_ALTROW                      = 2;
	public static final int TT_COLMETADATA                 = 3;
	public static final int TT_COLINFO						= 4;
	public static final int TT_DONE                        = 5;
	public static final int TT_DONEPROC                    = 6;
	public static final int TT_DONEINPROC                  = 7;
	public static final int TT_ENVCHANGE                   = 8;
	public static final int TT_ERROR                       = 9;
	public static final int TT_INFO						= 10;
	public static final int TT_LOGINACK                    = 11;
	public static final int TT_OFFSET						= 12;
	public static final int TT_ORDER                       = 13;
	public static final int TT_RETURNSTATUS				= 14;
	public static final int TT_RETURNVALUE					= 15;
	public static final int TT_ROW							= 16;
	public static final int TT_SSPI                        = 17;
    public static final int TT_TABNAME                     = 18;
	public static final int TT_Unknown						= 19;		


	// These are the data types we deal with. Note these do not indicate length.
	public static final int NULLTYPE				= 0x1F; // Null type - always 0 length
	/**
	 * Unlike the PT_ and TT_ values, these are the type bytes as they appear in the stream.
	 * GetTypeLen compares the unsigned byte against them directly.
	 */
	public static final int INT1TYPE                = 0x30; // int1 = 1 byte
	public static final int BITTYPE                 = 0x32; // bit = 0 or 1 in an int1
	public static final int INT2TYPE                = 0x34; // int2 = 2 bytes
	public static final int INT4TYPE                = 0x38; // 4 bytes
	public static final int DATETIM4TYPE            = 0x3A; // 4 bytes
	public static final int FLT4TYPE				= 0x3B; // 4 byte float
	public static final int MONEYTYPE			    = 0x3C; // 2 4 bytes = 8 bytes
	public static final int DATETIMETYPE			= 0x3D; // 2 4 byte quantities
	public static final int FLT8TYPE                = 0x3E; // 8 byte float
	public static final int MONEY4TYPE			    = 0x7A; // 4 bytes
	public static final int INT8TYPE				= 0x7F; // 8 bytes 
    public static final int GUIDTYPE                = 0x24; // 16 Bytes
	public static final int INTNTYPE				= 0x26; // variable length integer
	public static final int DECIMALTYPE				= 0x37; // numeric
	public static final int NUMERICTYPE				= 0x3F;
    public static final int BITNTYPE                = 0x68;
    public static final int DECIMALN                = 0x6A;
	public static final int NUMERICNTYPE			= 0x6C;
	public static final int FLTNTYPE				= 0x6D;
	public static final int MONEYNTYPE              = 0x6E;
	public static final int DATETIMNTYPE            = 0x6F;
	public static final int CHARTYPE				= 0x2F;
	public static final int VARCHARTYPE				= 0x27;
	public static final int BINARYTYPE				= 0x2D;
	public static final int VARBINARYTYPE			= 0x25;
	public static final int BIGVARBINTYPE           = 0xA5;
	public static final int BIGVARCHRTYPE			= 0xA7;
	public static final int BIGBINARYTYPE			= 0xAD;
	public static final int BIGCHARTYPE				= 0xAF;
	public static final int NVARCHARTYPE			= 0xE7;	
	public static final int NCHARTYPE				= 0xEF;	
	public static final int XMLTYPE					= 0xF1;	
	public static final int UDTTYPE					= 0xF0;	
	public static final int TEXTTYPE				= 0x23;	
	public static final int IMAGETYPE				= 0x22;	
	public static final int NTEXTTYPE				= 0x63;	
	public static final int SSVARIANTTYPE			= 0x62;


	// Fixed length Sizes
	public static final int BYTELEN                  = 1;
	/**
	 * GetTypeLen compares the result of GetTypeLenLen against LONGLEN and USHORTLEN.
	 */
	public static final int USHORTLEN                = 2; 
	public static final int USHORTCHARBINLEN         = 2;
	public static final int LONGLEN                  = 4;
    public static final int ULONGLONGLEN             = 8;

	/**************************************************
	* Byte maniplulation functions
	**************************************************/

	/**
	* Writes the four TDS version bytes of a login record
	* at positions 12 to 15.
	*/
	public static void SetLoginTDSVersion(byte buffer[], int Maj,int Min,int Upper, int Lower)
		{
		// These are all 1 byte info
		buffer[12] = (byte) Maj;
		// The buffer must hold at least 16 bytes. Each cast keeps only the low 8 bits, so 0x172 is
		// written as 0x72.
		buffer[13] = (byte) Min;
		buffer[14] = (byte) Upper;
		buffer[15] = (byte) Lower;
		}  

	/**
	* Figure out the Packet Type from the raw integer form
	*/
	public static int getPacketType(int PacketTypeCode)
		{
		// Case labels are wire codes, but the results are internal PT_ numbers that differ from
		// them. Wire 6 gives PT_Attenion (5) and wire 0x10 gives PT_Logon7 (8). Wire 5 and any
		// unlisted code give PT_Unknown.
		switch (PacketTypeCode)
			{
			case 1 : return PT_SQLBatch;
			case 2 : return PT_PreTDS7Login;
			case 3 : return PT_RPC;
			case 4 : return PT_Response;
			case 6 : return PT_Attenion;
			case 7 : return PT_BulkLoad;
			case 0x0E : return PT_TransactionManagerRequest;
			case 0x10 : return PT_Logon7;
			case 0x11 : return PT_SSPI;
			case 0x12 : return PT_PreLogin;
			default : return PT_Unknown;
			}
		}

		/**************************************************
		* Public access to token stream functions
		**************************************************/
	/**
	* Get the Token class from the Token Type Code
	* @param TokenType This is the code from the token stream
	* @returns a TC_<something> (Token Class) from the list at the
	*          top of this file.
	*/
	public static int getTokenClass(int TokenType)
		{
		// Bits 4 and 5 of the token byte pick the class: 00 variable count, 01 zero length, 10
		// variable length, 11 fixed. For example, 0xFD & 0x30 = 0x30 gives 3, which is fixed, and
		// 0xAA gives 2, which is variable length. The mask drops any sign bits, so a raw signed
		// byte gives the same class.
		int Classval = (TokenType & 0x30) >> 4;
		switch (Classval)
			{
			case 0 : return TC_Variable_Count; 
			case 1 : return TC_Zero_Length;
			case 2 : return TC_Variable_Length;
			default : return TC_Fixed_Length;
			}
		}
	
	/**
	* Get the English name of what we got. This is for debugging purposes.
	* @param TokenTypeCode This is the code from the token stream
	* @returns a String with the name
	*/
	public static String TokenName(int TokenTypeCode)
		{
		// Codes that getTokenType does not know print as "Unknown".
		switch (getTokenType(TokenTypeCode))
			{
			case TT_ALTMETADATA : return "ALTMETADATA";
			case TT_ALTROW : return "ALTROW";
			case TT_COLMETADATA : return "COLMETADATA";
			case TT_COLINFO : return "COLINFO";
			case TT_DONE : return "DONE";
			case TT_DONEPROC : return "DONEPROC";
			case TT_DONEINPROC : return "DONEINPROC";
			case TT_ENVCHANGE : return "ENVCHANGE";
			case TT_ERROR : return "ERROR";
			case TT_INFO : return "INFO";
			case TT_LOGINACK : return "LOGINACK";
			case TT_OFFSET : return "OFFSET";
			case TT_ORDER : return "ORDER";
			case TT_RETURNSTATUS : return "RETURNSTATUS";
			case TT_RETURNVALUE : return "RETURNVALUE";
			case TT_ROW : return "ROW";
			case TT_SSPI : return "SSPI";
			case TT_TABNAME : return "TABNAME";
			default : return "Unknown";
			}
		}
	

	/**
	* Get the Token type from the Token Type Code
	* @param TokenTypeCode This is the code from the token stream
	* @returns a TT_<something> (Token Type) from the list at the
	*          top of this file.
	*/
	public static int getTokenType(int TokenTypeCode)
		{
		// The cases are unsigned values from 0x78 to 0xFF. A sign-extended byte such as -3 matches
		// nothing and yields TT_Unknown, so pass the byte through MakeUnsigned first.
		switch (TokenTypeCode)
			{
			case 0x81 : return TT_COLMETADATA;
			case 0x88 : return TT_ALTMETADATA;
			case 0xA4 : return TT_TABNAME;
			case 0xA5 : return TT_COLINFO;
			case 0xA9 : return TT_ORDER;
			case 0xAA : return TT_ERROR;
			case 0xAB : return TT_INFO;
			case 0xAC : return TT_RETURNVALUE;
			case 0xAD : return TT_LOGINACK;
			case 0xD1 : return TT_ROW;
			case 0xD3 : return TT_ALTROW;
			case 0x78 : return TT_OFFSET;
			case 0x79 : return TT_RETURNSTATUS;
			case 0xE3 : return TT_ENVCHANGE;
			case 0xED : return TT_SSPI;
			case 0xFD : return TT_DONE;
			case 0xFE : return TT_DONEPROC;
			case 0xFF : return TT_DONEINPROC;
			default : return TT_Unknown;
			}
		}

	/**
	* Figure out how long the token is
	* This method works for zero length, fixed and variable length tokens;
	* variable count tokens are not supported.
	* @param packetData This is the packet data string
	* @param tokenOffset Where in this packet is the beginning of the token
	* @returns the length of the token in the data stream
	*          returns -1 if the size of a variable length field is not known
	*/
	public static long TokenLength(byte packetData[], int tokenOffset)
	throws IOException
		{
		int n = tokenOffset;
		int  TokenType = packetData[n];
		// Every length returned here includes the token byte itself. The byte is read signed, but
		// each lookup below masks it, so its sign does not matter.
		switch (getTokenClass(TokenType))
			{
			case TC_Zero_Length :
				{
				// A zero length token is only its type byte.
				return 1;
				}
			case TC_Variable_Length :
				{
				return VariableLengthTokenLength(packetData, tokenOffset);
				}
			case TC_Fixed_Length :
				{
				return FixedLengthTokenLength(TokenType);
				}
			case TC_Variable_Count :
				{
				throw new IOException("Variable count parsing not implemented");
				}
			default :
				{
				throw new IOException("Token length could not be computed");
				}

			}// switch
		}// TokenLength

	/**
	* Figure out how long the fixed token is
	* @param TokenType The token type code
	*/
	private static long FixedLengthTokenLength(int TokenType)
		{
		// Bits 2 and 3 pick a data size of 1, 2, 4 or 8 bytes, and each result adds 1 for the
		// token byte. For 0xFD, 0xFD & 0x0C = 0x0C gives 3, so the token is 8 + 1 = 9 bytes.
		int Classval = (TokenType & 0x0C) >> 2;
		switch (Classval)
			{
			case  0 : return 2;
			case  1 : return 3;
			case  2 : return 5;
			default : return 9;
			}
		}// FixedLengthTokenLength

	/**
	* Figure out how long the variable length token is
	* This will work only on Variable Length tokens
	* @param packetData The PacketData buffer
	* @param tokenOffset What location to start looking for length
	*/
	private static long VariableLengthTokenLength(byte packetData[],int tokenOffset)
		{
		int n = tokenOffset;
		int TokenType = packetData[n++];
		int LengthBytes = VariableLengthTokenLengthBytes(TokenType);
		// Totals count the token byte, the length prefix and the data. A 1-byte length of 0x10
		// gives 16 + 2 = 18, and a 2-byte length of 0x20 0x00 gives 32 + 3 = 35.
		switch (LengthBytes)
			{
			case 1 :  return MakeUnsigned(packetData[n]) + 2;
			case 2 :  return UShortLittleEndian(packetData, n) + 3;
			case 4 :  return DWORDLittleEndian(packetData, n) + 5L; 
			// Any other prefix size ends up here as -1, including the -1 and -10000000 results of
			// VariableLengthTokenLengthBytes.
			default :  return -1L;
			}
		}// VariableLengthTokenLength

/**
* Figure out the number of bytes in the length portion of a variable length
* token. Some are one byte, some are two, some are four.
* @returns number of bytes in length portion of variable length token,
*          -1 if the token is not variable length
*/
public static int VariableLengthTokenLengthBytes(int TokenType)
	{
	// Codes outside the variable-length class get -1 before any pattern is checked.
	if (getTokenClass(TokenType) != TC_Variable_Length)
		{
		return -1;
		}
	// The 0xFC mask ignores the low two bits, so 0x24 to 0x27 all share a result. For example,
	// 0x26 masks to 0x24 and has a 1-byte length.
	int maskedByte = TokenType & 0xFC;
	if ( maskedByte == 0x24
	||   maskedByte == 0x28
	||   maskedByte == 0x2C
	||   maskedByte == 0x64
	||   maskedByte == 0x68
	||   maskedByte == 0x6C ) return 1;
	//	
	if( maskedByte == 0x20
	||  maskedByte == 0x60
	)
	return 4;
	//
	maskedByte = TokenType & 0xF0;
	// For example, 0xAA & 0xF0 = 0xA0 and 0xE3 & 0xF0 = 0xE0, so both have a 2-byte length.
	if ( maskedByte == 0xA0
	||   maskedByte == 0xE0
	)
	return 2;
	// A variable-length code that matches none of the patterns gets -10000000, which
	// VariableLengthTokenLength turns into -1.
	return -10000000;
	}

	/**
	* Read a 4 byte little endian integer
	*/

	public static int  LongLittleEndian(byte Buffer[], int n)
		{
		int b0,b1,b2,b3;
		b0 = PacketUtil.MakeUnsigned(Buffer[n]);
		b1 = PacketUtil.MakeUnsigned(Buffer[n+1]);
		b2 = PacketUtil.MakeUnsigned(Buffer[n+2]);
		b3 = PacketUtil.MakeUnsigned(Buffer[n+3]);
		// Bytes 01 02 00 00 give 1 + 2 * 256 = 513. A top byte of 0x80 or more sets bit 31, so the
		// result is negative.
		return b0 + ((b1 & 0xFF) << 8) + ((b2 & 0xFF) << 16) + ((b3 & 0xFF) << 24);
		}
		
	public static long  ULongLongLittleEndian(byte Buffer[], int n)
		{
		// These are longs so that shifts of 32 to 56 land on their bit positions. On an int the
		// shift count wraps modulo 32, so b4 << 32 would equal b4. A top byte of 0x80 or more
		// still gives a negative long.
		long b0,b1,b2,b3,b4,b5,b6,b7;
		b0 = PacketUtil.MakeUnsigned(Buffer[n]);
		b1 = PacketUtil.MakeUnsigned(Buffer[n+1]);
		b2 = PacketUtil.MakeUnsigned(Buffer[n+2]);
		b3 = PacketUtil.MakeUnsigned(Buffer[n+3]);
		b4 = PacketUtil.MakeUnsigned(Buffer[n+4]);
		b5 = PacketUtil.MakeUnsigned(Buffer[n+5]);
		b6 = PacketUtil.MakeUnsigned(Buffer[n+6]);
		b7 = PacketUtil.MakeUnsigned(Buffer[n+7]);
		return b0 + ((b1 & 0xFF) << 8) + ((b2 & 0xFF) << 16) + ((b3 & 0xFF) << 24)+
					((b4 & 0xFF) << 32) + ((b5 & 0xFF) << 40) + ((b6 & 0xFF) << 48)+
					((b7 & 0xFF) << 56);
		}

	public static int  UShortBigEndian(byte Buffer[], int n)
		{
		// The first byte is high: 01 02 gives 258.
		return (MakeUnsigned(Buffer[n]) << 8) + MakeUnsigned(Buffer[n+1]);
		}

	public static int  UShortLittleEndian(byte Buffer[], int n)
		{
        // The second byte is high: 02 01 gives 258. The result ranges from 0 to 65535.
        int MSB = PacketUtil.MakeUnsigned(Buffer[n+1]);
        int LSB = PacketUtil.MakeUnsigned(Buffer[n]);
		return  (MSB << 8) + LSB;
		}
/**
* <PRE>
* Make a byte unsigned.
* The low and high nibbles are combined into a value from 0 to 255.
* </PRE>
* @param MixedValue A signed byte
* @return positive binary integer
*
*/
    public static int MakeUnsigned(byte MixedValue)
		{
		// The >> keeps sign bits, but the 0x0F mask removes them. Byte -1 (0xFF) gives 15 + (15 <<
		// 4) = 255, and -128 (0x80) gives 0 + 128 = 128.
		int firsthalf = MixedValue & 0x0F;
		int secondhalf = (MixedValue >> 4) & 0x0F;

		return firsthalf + (((secondhalf << 4)));
		}
		
        /**
        * <PRE>
        *Convert a chunk of bytes into a Hex output in string form
        *
        * </PRE>
        * @param data Buffer with bytes to convert to HEX
        * @param offset start position of bytes in the data
        * @param bytes number to put out
        * @return formatted HEX
        *
        */
        static public String Hex(byte data[],int offset,int bytes)
            {
            StringBuilder sb = new StringBuilder();
            for (int i = offset;i < offset + bytes;i++)
                {
                // toHexString does not pad, so 0x0A prints as "a" and 0xFF as "ff", and entries
                // differ in width. A space goes only between bytes, and bytes = 0 gives "".
                sb.append(Integer.toHexString(MakeUnsigned(data[i])));
                if (i < offset + bytes - 1)
                    sb.append(" ");
                }
            return sb.toString();
            }
        /**
        * <PRE>
        * Prints a chunk of bytes as rows of hex followed by their ASCII form.
        * </PRE>
        *
        */
        static public void HexAscii(byte data[],int offset,int bytes)
            {
            System.out.println("Bytes: " + bytes);
            System.out.println("");
            int nPerRow = 25;
            for (int i = offset;i < offset + bytes;i+= nPerRow)
                {
                String s = "";

                int index = i;
                while (index < i + nPerRow && index < offset + bytes)
                    {
                    s += Integer.toHexString(MakeUnsigned(data[index++]));
                    if (i < offset + bytes - 1)
                        s += " ";
                    }
                // The row label is i + 1, counted from the start of data, not from offset.
                System.out.println((i + 1) + ":\t" + s);
                System.out.println("");

                StringBuffer sb = new StringBuffer();
                index = i;
                while (index < i + nPerRow && index < offset + bytes)
                    {
                    byte bData = data[index++];
                    // Only bytes from '0' (0x30) to 'z' (0x7A) print as characters. Space, most
                    // punctuation and bytes of 0x80 and up, which are negative here, show as '.'.
                    if (bData >= '0' && bData <= 'z')
                        sb.append((char) bData);
                    else
                        sb.append('.');
                    }
                s = new String(sb);
                System.out.println("\t" + s);
                System.out.println("");
                }
            }
        /**
        * <PRE>
        * Creates ASCII text from character data where unprintable characters
        * are replaced with '.'.
        *
        *
        * </PRE>
        * @param data      data buffer
        * @param offset    offset in data buffer
        * @param length    length of data buffer
        */
        static public String ASCIIDump(byte data[], int offset, int length)
            {
            StringBuffer sb = new StringBuffer();
            for (int index = offset; index < offset + length;index++)
                {
                byte bData = data[index];
                // Same printable range as HexAscii: '0' to 'z'.
                if (bData >= '0' && bData <= 'z')
                    sb.append((char) bData);
                else
                    sb.append('.');
                }

            return new String(sb);
            }
        /**
        * <PRE>
        * Reads a string until null is found or length is reached.
        *
        *
        * </PRE>
        * @param data      data buffer
        * @param offset    offset in data buffer
        * @param length    length of buffer
        */
        static public String ReadString(byte data[], int offset, int length)
            {
            StringBuffer sb = new StringBuffer();
            // length is an end index into data, not a count from offset, so offset 4 with length
            // 10 reads at most six bytes.
            for (int index = offset; index < length;index++)
                {
                byte bData = data[index];
                // A zero byte ends the string and is not included.
                if (bData == 0)
                    break;
                if (bData >= '0' && bData <= 'z')
                    sb.append((char) bData);
                else
                    sb.append('.');
                }
            return new String(sb);
            }

		static public long DWORDLittleEndian(byte Buffer[], int n)
			{
			// The signed int is widened, so a top byte of 0x80 or more gives a negative long, not
			// a value above 2^31 - 1.
			return LongLittleEndian(Buffer,n);
			}

    static public boolean IsFixedLengthType(int typeCode)
        {
        // Keep this list the same as the fixed cases in GetTypeLen. A code listed only here would
        // reach GetTypeLen's default with a length-of-length of 0 and be read with a 1-byte
        // length.
        switch(typeCode)
            {
            case INT2TYPE : return true; // Short int
            case DATETIM4TYPE : return true; // DateTime
            case INT1TYPE : return true; // TINYINT
            case MONEYTYPE : return true; // money
            case DATETIMETYPE : return true; // DateTime
            case BITTYPE : return true; // BIT
            case FLT8TYPE : return true; // Float
            case INT4TYPE : return true; // Integer
            // NULLTYPE
            case NULLTYPE : return true; // NULL
            case INT8TYPE : return true; // Int8
            case MONEY4TYPE : return true; // Money4
            case FLT4TYPE : return true; // Float4
            // Not fixed length
            default : return false;
            }
        }

    static public long GetTypeLen(byte Buffer[], int offset)
        {
        int n = offset;
        // Buffer[offset] is the type byte, and any length prefix starts at offset + 1. The result
        // is the data length only, without the type byte or the prefix.
        int Type = PacketUtil.MakeUnsigned(Buffer[n++]);
        switch(Type)
            {
            // For fixed types nothing after the type byte is read.
            case INT2TYPE : return 2; // Short int
            case DATETIM4TYPE : return 4; // DateTime
            case INT1TYPE : return 1; // TINYINT
            case MONEYTYPE : return 8; // money
            case DATETIMETYPE : return 8; // DateTime
            case BITTYPE : return 1; // BIT
            case FLT8TYPE : return 8; // Float
            case INT4TYPE : return 4; // Integer
            // NULLTYPE
            case NULLTYPE : return 0;
            case INT8TYPE : return 8; // Int8
            case MONEY4TYPE : return 4; // Money4
            case FLT4TYPE : return 4; // Float4
            default : 
                // Variable length field
                int typeLengthLength = GetTypeLenLen(Type);  // Length of the Type Length
                if (typeLengthLength == LONGLEN)
                    {
                    return PacketUtil.DWORDLittleEndian(Buffer,n);
                    }
                else if (typeLengthLength == PacketUtil.USHORTLEN)
                    {
                    return PacketUtil.UShortLittleEndian(Buffer,n);
                    }
                else // Byte Length
                    {
                    return PacketUtil.MakeUnsigned(Buffer[n]);
                    }
            }
        }
    /**
    * Get the length of the variable length field. It indicates
    * how to interpret the next N bytes to figure out how big the 
    * type variable must be.
    */
    static public int GetTypeLenLen(int typeCode)
        {
        // 0 means no length prefix, sql_variant, text, ntext and image get 4, and the other listed
        // types get 2. Every other code, known or not, gets 1.
        if (IsFixedLengthType(typeCode))
            { // Fixed length type
            return 0;
            }
        else if (typeCode == SSVARIANTTYPE
             ||   typeCode == TEXTTYPE
             ||   typeCode == NTEXTTYPE
             ||   typeCode == IMAGETYPE)
            {
            return 4;
            }
        else if (typeCode == BIGCHARTYPE
             ||   typeCode == BIGVARCHRTYPE
             ||   typeCode == NCHARTYPE
             ||   typeCode == NVARCHARTYPE
             ||   typeCode == BIGBINARYTYPE
             ||   typeCode == BIGVARBINTYPE
            )
            {
            return 2; // An Int
            }
        else
            { // Byte length
            return 1;
            }
        }
    /**
    * @param typeCode the type to turn into a string
    * Get the English name of a data type. This is only good 
    * for debugging.
    *
    */
	public static String GetDataTypeName(int typeCode)
		{
		switch (typeCode)
			{
			case INT1TYPE :				return "INT1TYPE";				
			case INT2TYPE :				return "INT2TYPE";				
			case IMAGETYPE :			return "IMAGETYPE";	
			case DATETIMETYPE :			return "DATETIMETYPE";	
			case TEXTTYPE :				return "TEXTTYPE";	
			case GUIDTYPE :				return "GUIDTYPE";
			case VARBINARYTYPE :		return "VARBINARYTYPE";
			case INTNTYPE :				return "INTNTYPE";	
			case VARCHARTYPE :			return "VARCHARTYPE";	
			case BINARYTYPE :			return "BINARYTYPE";	
			case CHARTYPE :				return "CHARTYPE";	
			case BITTYPE :				return "BITTYPE";	
			case UDTTYPE :				return "UDTTYPE";	
			case XMLTYPE :				return "XMLTYPE";	
			case DATETIM4TYPE :			return "DATETIM4TYPE";	
			case DATETIMNTYPE :			return "DATETIMNTYPE";	
			case FLT4TYPE :				return "FLT4TYPE";	
			case FLT8TYPE :				return "FLT8TYPE";	
			case MONEYTYPE :			return "MONEYTYPE";	
			case NCHARTYPE :			return "NCHARTYPE";	
			case NVARCHARTYPE :			return "NVARCHARTYPE";	
			case MONEY4TYPE :			return "MONEY4TYPE";	
			case INT8TYPE :				return "INT8TYPE";	
			case INT4TYPE :				return "INT4TYPE";	
			case NTEXTTYPE :			return "NTEXTTYPE";	
			case NULLTYPE :				return "NULLTYPE";	
			case BIGVARBINTYPE :		return "BIGVARBINTYPE";
			case BIGVARCHRTYPE :		return "BIGVARCHRTYPE";
			case BIGBINARYTYPE :		return "BIGBINARYTYPE";
			case BIGCHARTYPE :			return "BIGCHARTYPE";
			case DECIMALTYPE :			return "DECIMALTYPE";
			case FLTNTYPE :				return "FLTNTYPE";
			case NUMERICNTYPE :			return "NUMERICNTYPE";
			case NUMERICTYPE :			return "NUMERICTYPE";
			case MONEYNTYPE :			        return "MONEYNTYPE";
			case BITNTYPE :                        return "BITNTYPE";
			case SSVARIANTTYPE :                return "SSVARIANTTYPE";
			case DECIMALN :                        return "DECIMALN";
			default :                                return "Unknown";
			}
		}
}
