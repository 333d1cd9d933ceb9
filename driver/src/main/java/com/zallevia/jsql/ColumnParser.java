/*
 * Decodes a column-description record from a byte array into a ColumnSet, which is stored in the
 * public columns field. parseColumns either hands a names-only token to parseColumnNames or walks
 * the per-column records. For each record it uses DataTypes2 to normalize the type id and to
 * decide how many bytes the length field takes, then derives a display size and scale. Both paths
 * rebuild columns from scratch and return the number of bytes consumed from the given offset, so
 * the caller can move past the record.
 */
package com.zallevia.jsql;

import java.util.Vector;

/** Parses column description records. */
public class ColumnParser implements StreamPacket
    {
     /**
      * Replaced on every parse, so it holds only the result of the most recent call.
      */
     public ColumnSet columns;
     private final boolean debug = false;

     ColumnParser()
     { }


   /**
    * Returns the bytes consumed from offset, including the two-byte header. A type id that
    * DataTypes2.isFixedLength does not recognize makes it throw JSQLException.
    */
   public final int parseColumns(byte tokenID, JSQLConnection cc, final byte[] rawColData, final int offset, boolean multiByte) throws JSQLException
   	   {
		  if(tokenID == -96)
           return parseColumnNames(cc, rawColData, offset);
  
          StringBuffer sb = new StringBuffer();
          String cn = null;
          int len = 0, size = 0, n = 0, i = 0, scale = 0;
          short colCount = 0, rawByteLen = 0;
          byte nameSize = 0;
          int nativeType = 0;
          int ofs = offset;
  
          Vector v = new Vector();
  
          // In multiByte mode the header is a column count. Otherwise it is a byte length measured
          // from offset, so it includes these two header bytes.
          if(multiByte)
            colCount = Util.readShort(rawColData, ofs);
          else
            rawByteLen = Util.readShort(rawColData, ofs);
         ofs += 2;
  
         byte userType1 = 0, userType2 = 0, flags1 = 0, flags2 = 0;
         int columnLength = 0;
         
        while(true)
        {
            if(multiByte)
              { if(n >= colCount) break; }
            else
              if(ofs >= (offset + rawByteLen)) break; // All columns processed
             
           boolean dataSet = false;
           len = 0;
           size = 0;
           scale = 0;
  
            // Each record starts with four single bytes that are passed unchanged to ColumnMeta,
            // followed by a one-byte type id that is read unsigned.
            userType1 = rawColData[ofs];
            ofs++;
            userType2 = rawColData[ofs];
            ofs++;
            flags1 = rawColData[ofs];
            ofs++;
            flags2 = rawColData[ofs];
            ofs++;
  
            nativeType = (0xff & rawColData[ofs]);
            ofs++;
            
            if(!multiByte) // Map alternate type ids to canonical ones
                nativeType = DataTypes2.normalizeNativeType(nativeType);
            
            // Long types have four bytes that are skipped, then a block with a two-byte count that
            // is skipped whole. In multiByte mode the count is in two-byte units, so a count of 5
            // skips 10 bytes; len stays 0.
            if((nativeType == DataTypes2.LONGVARCHAR) || (nativeType == DataTypes2.LONGVARBINARY) || (nativeType == DataTypes2.NTEXT))
            {   ofs += 4;
                columnLength = Util.readShort(rawColData, ofs);
                ofs += 2;
                if(multiByte) columnLength *= 2;
                ofs += columnLength;
                len = 0;
                dataSet = true;
             }

            if((nativeType == DataTypes2.DECIMAL) || (nativeType == DataTypes2.NUMERIC)
             )
            {   len = rawColData[ofs];
                ofs++;
                size = rawColData[ofs];
                ofs++;
                scale = rawColData[ofs];
                ofs++;
                dataSet = true;
            }
  
             // Other types take len from the fixed-length table or from a one- or two-byte prefix.
             // columnLength returns 2 only for character and binary types in multiByte mode.
             if(!dataSet)
             {  if(DataTypes2.isFixedLength(cc, nativeType, multiByte))
                 {  len = DataTypes2.nativeFixedLength(nativeType); }
                 else
                     if(DataTypes2.columnLength(nativeType, multiByte)== 2)
                     { len = Util.readShort(rawColData, ofs);
                       ofs += 2;
                     }
                 else 
                 { len = (rawColData[ofs] & 0xff);
                   ofs++;
                 }
            }
            
            if((nativeType == DataTypes2.BIT) || (nativeType == DataTypes2.BIT_ALT))
                size = 1;
            
            if(nativeType == DataTypes2.INT4_NULL)
                size = 10;    
            if(nativeType == DataTypes2.INT2_NULL)
                size = 5;    
            if(nativeType == DataTypes2.INT1_NULL)
                size = 3;    
            
            // The variable integer's size follows its byte length: len 4 gives 10 digits, 2 gives
            // 5 and 1 gives 3. Any other len leaves size at 0.
            if(nativeType == DataTypes2.INT_NULL)
               { if(len == 4) size = 10;
                 if(len == 2) size = 5;
                 if(len == 1) size = 3;
               }    
           
            if(nativeType == DataTypes2.MONEY8_NULL)
            {
              size = 19;
              scale = 4;
            }
            if(nativeType == DataTypes2.SMALLMONEY_ALT)
             {
	            size = 10;
	            scale = 4;
             }
            
           // A four-byte money column is reported with size 10 instead of 19 and keeps scale 4.
           if(nativeType == DataTypes2.MONEY)
            {
                size = 19;
                scale = 4;
                if(len == 4) size = 10;
                }
            if((nativeType == DataTypes2.FLOAT) || (nativeType == DataTypes2.FLOAT_NULL) )
            {   size = 53;
                 if((nativeType == DataTypes2.FLOAT) && (len == 4))
                 { // Real datatype
                     size = 24;
                  }
             }                

             if((nativeType == DataTypes2.REAL) || (nativeType == DataTypes2.REAL_ALT))
              {   size = 24;
               }                
            
            
            if((nativeType == DataTypes2.REAL) || (nativeType == DataTypes2.REAL_ALT))
              {   size = 24;
               }                
            
           if(nativeType == DataTypes2.SMALLDATETIME_ALT)
            {
               size = 16;
               scale = 0;
            }

           if(nativeType == DataTypes2.DATETIME_ALT)
            {
               size = 23;
               scale = 3;
            }
            
            // A four-byte datetime is given 16 characters and no fractional scale. Any other len
            // gives size 23 and scale 3.
            if(nativeType == DataTypes2.DATETIME)
             { if(len == 4) 
                {//smallDate
                 size = 16;
                 scale = 0;
                 }
               else
                 {
                   size = 23;
                   scale = 3;
                 }
             }
            
            // len counts bytes of two-byte characters, so len 40 gives size 20.
            if((nativeType == DataTypes2.NVARCHAR) || (nativeType == DataTypes2.NCHAR))
                 size = len / 2;
  
           if((nativeType == DataTypes2.LONGVARBINARY) || (nativeType == DataTypes2.LONGVARCHAR))
               size = Integer.MAX_VALUE;
             
            // Only multiByte records carry a name, as an unsigned count byte followed by that many
            // two-byte characters. Otherwise the name is null.
            if(multiByte) //ColNameSize
            {
              nameSize = rawColData[ofs];
              ofs++;
                sb.setLength(0);
              for(i = 0; i < (nameSize & 0xff); i++)
                { sb.append((char)Util.readShort(rawColData,ofs));
                   ofs += 2;
                }
              cn = new String(sb);
            } 
            else
             cn = null;
            
             ColumnMeta ci = new ColumnMeta(cn, nativeType, len, size, (byte)scale, userType1, userType2, flags1, flags2); 
             v.add(ci);
            n++;
        }
          
   		// Copying from the Vector into a ColumnSet of size n keeps the columns in wire order.
   		columns = new ColumnSet(n);
  		for(i = 0; i < n; i++)
             columns.columns[i] = (ColumnMeta)v.elementAt(i);
   		return ofs - offset;
   	   }  
     /* Parse column names. */
   private final int parseColumnNames(JSQLConnection con, final byte[] rawData, final int useOffset)
   	{
		  int size = rawData.length;
		  int ncLen = 0;
		  int i = 0, offset = useOffset, n = 0;		  
		  String cn = null;
		  byte[] tmp = null;
		  Vector names = new Vector();
		  
		 // Reads from useOffset to the end of the array. Each name is a one-byte length followed by
		 // that many bytes.
		 while(offset < size)
		  { 
		    // The length byte is read unsigned, so a name can be up to 255 bytes.
		    ncLen = rawData[offset] & 0xff;
			offset++;
			tmp = new byte[ncLen];
			System.arraycopy(rawData, offset, tmp, 0, ncLen);		  
			// The bytes become a String in the platform default charset.
			cn = new String(tmp);
			offset += ncLen; 	
			names.add(cn);
			n++;
		  }

		  columns = new ColumnSet(n);

		  for(i = 0; i < n; i++)
			   columns.columns[i] = new ColumnMeta((String)names.elementAt(i));
			   
		 // This is the count of bytes consumed from useOffset.
		 return offset - useOffset;
   	}
}
