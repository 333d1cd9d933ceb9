package com.zallevia.jsql.tokenstream;

import com.zallevia.jsql.JSQLException;
import com.zallevia.jsql.buffer.IDataReader;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Parses the FEDAUTHINFO token: a 4-byte length, a 4-byte option count, option headers, then the
 * option data.
 */
public class FedAuthInfo extends StreamPacket {
  
  private int tokenLen;  
  
  /**
   * Federated Authentication Info Options Count
   * 
   * Specifies the number of federated authentication info options included in this packet.
   */
  private static final int OPTIONS_COUNT_SIZE = 0x04;
  
  /**
   * Represents the fedauth info id for stsurl.
   */
  private static final byte FEDAUTH_INFO_ID_STSURL = 0x01;
  
  /**
   * Represents the fedauth info id for spn
   */
  private static final byte FEDAUTH_INFO_ID_SPN = 0x02;
  
  private String spn;
  
  private String stsUrl;
  
  public FedAuthInfo (IDataReader data, long offset) throws JSQLException {
    
    // Read the total token length for the optionsCount and the options data
    tokenLen = data.readUShortLE(offset);
    offset += OPTIONS_COUNT_SIZE; // length data size
    
    int optionsCount = 0;
    if (tokenLen < 4) {
      String errMsg = "The FedAuthInfo token must at least contain 4 bytes indicating the number of info IDs.";
      throw new JSQLException(errMsg);
    }
    
    // Read the number of info IDs (4 bytes unsigned little endian)        
    optionsCount = data.readInt(offset);       
    offset += OPTIONS_COUNT_SIZE; // optionsCount data size
    // From here, tokenLen counts only the bytes after the option count; getTokenLength adds the 4
    // back.
    tokenLen -= OPTIONS_COUNT_SIZE; // Deduct the bytes for the optionsCount
    
    // A token holding only the option count is rejected, even when the count is 0.
    if (tokenLen > 0) {
      byte[] tokenData = new byte[tokenLen];
      // Copy bytes coming after the <options count> field in the FedAuthInfo token "tokenLen - optionsCount" bytes long
      data.readBytes(offset, tokenData, 0, tokenLen); 
      
      // FEDAUTH_OPTS       = OPTION_SIZE OPTION_ID LB Dboffset Dblen
      // optionSize         = OPTION_ID LB Dboffset Dblen
      // Calculate the offset of the fedauth data (options data) 
      int optionSize = 1 + 4 + 4; // OPTION_ID(1) + LB(4)+ Dboffset(4)       
      // Each header is 9 bytes, so 2 options take 18 bytes and their data must start at tokenData
      // index 18 or later.
      int totalOptionsSize = optionsCount * optionSize;      
      if (tokenLen >= totalOptionsSize) {
        // Iterate and read the two metadata values (id, dataOffset) and data of each info option
        for (int i = 0; i < optionsCount; i += 1) {
          // featureId
          int currentOptionOffset = i * optionSize;
          byte id = tokenData[currentOptionOffset];

          // Read 4 bytes data length
          byte[] buffer = new byte[4];
          int dataLen;
          // Reversing the bytes and reading big-endian gives a little-endian value: 0A 00 00 00
          // becomes 10.
          buffer[3] = tokenData[currentOptionOffset + 0x01];
          buffer[2] = tokenData[currentOptionOffset + 0x02];
          buffer[1] = tokenData[currentOptionOffset + 0x03];
          buffer[0] = tokenData[currentOptionOffset + 0x04];
          ByteBuffer wrapped = ByteBuffer.wrap(buffer); // big-endian by default
          dataLen = wrapped.getInt();
    
          // Read 4 bytes data offset
          buffer = new byte[4];
          int dataOffset;
          buffer[3] = tokenData[currentOptionOffset + 0x05];
          buffer[2] = tokenData[currentOptionOffset + 0x06];
          buffer[1] = tokenData[currentOptionOffset + 0x07];
          buffer[0] = tokenData[currentOptionOffset + 0x08];
          wrapped = ByteBuffer.wrap(buffer); // big-endian by default
          dataOffset = wrapped.getInt();
          
          // The data offset counts the options count field, which is not in tokenData
          dataOffset -= 4;
          // Only the start is bounds-checked here; a dataLen running past tokenLen fails in
          // readData. Unknown IDs are validated too, and a repeated ID overwrites the earlier
          // value.
          if ((dataOffset >= totalOptionsSize) && (dataOffset < tokenLen)) {
            switch (id) {
              case FEDAUTH_INFO_ID_STSURL:
                stsUrl = readData(tokenData, dataOffset, dataLen);
                break;
              case FEDAUTH_INFO_ID_SPN:
                spn = readData(tokenData, dataOffset, dataLen);
                break;
              default:
                // ignore unknown fed auth info id.
                break;
              }
          } else {
            String errMsg = String.format("FedAuthInfoDataOffset points to an invalid location. Current dataOffset is %s.", dataOffset);
            throw new JSQLException(errMsg); 
          }
        }
      } else {
        String errMsg = String.format("FEDAUTHINFO token stream is not long enough (%s) to contain the data it claims to.",
            tokenLen);
        throw new JSQLException(errMsg);
      }
    } else {
      String errMsg = String.format("FEDAUTHINFO token stream is not long enough (%s) to contain the data it claims to.",
          tokenLen);
      throw new JSQLException(errMsg);
    }
  }

  /**
   * Any copy failure, such as a negative or overlong length, is reported as a JSQLException. The
   * bytes are decoded as UTF-16LE.
   */
  private String readData(byte[] tokenData, int dataOffset, int dataLen) throws JSQLException {
    try {

      byte[] dataArray = new byte[dataLen];
      System.arraycopy(tokenData, dataOffset, dataArray, 0, dataLen);
      return new String(dataArray, Charset.forName("UTF-16LE"));

    }
    catch (Exception e2) {
      String errMsg = "Failed to read FedAuthInfoData.";
      throw new JSQLException(errMsg);
    }

  }

  public String getSpn() {
    return spn;
  }

  public String getStsUrl() {
    return stsUrl;
  }

  /**
   * Equals the length field value as read, since 4 was deducted from tokenLen.
   */
  public int getTokenLength() {
    return (4 + tokenLen); 
  }
  
  @Override
  public byte getPacketType() {
    return (byte)0xEE;
  }
  
}
