package com.zallevia.jsql.tokenstream;

import com.zallevia.jsql.buffer.IDataReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the feature acknowledgement list: each entry is an ID byte, a 4-byte little-endian length
 * and that many data bytes, ending at ID 0xFF.
 */
public class FeatureExtAck extends StreamPacket {
  
  /**
   * Represents the feature ID for session recovery.
   */
  private static final byte SESSIONRECOVERY = 0x01;
  
  /**
   * Represents the feature ID for federated authentication.
   */
  private static final byte FEDAUTH = 0x02;
  
  /**
   * Represents the feature ID for column encryption (AlwaysEncrypted).
   */
  private static final byte COLUMNENCRYPTION = 0x04;
  
  /**
   * Represents the feature ID for global transaction id & isolation level
   */
  private static final byte GLOBALTRANSACTIONS = 0x05;
  
  /**
   * Marks the end of the feature list.
   */
  private static final byte TERMINATOR = (byte)0xFF;
  
  
  /**
   * IDs are kept in arrival order; a repeated ID appears more than once.
   */
  private List<Byte> featuresList = new ArrayList<>();
  
  public FeatureExtAck (IDataReader data, long offset) {
    
    long pos = offset;
    byte featureID = data.readByte (pos++);
    while (featureID != TERMINATOR) {
      // Add each featureID to the list of features
      this.featuresList.add (featureID);
      byte b1 = data.readByte (pos++);
      byte b2 = data.readByte (pos++);
      byte b3 = data.readByte (pos++);
      byte b4 = data.readByte (pos++);
      // Little-endian length, e.g. 05 00 00 00 is 5. The feature data is skipped unread.
      int dataLength = (b1 & 0xFF) | ((b2 & 0xFF) << 8) | ((b3 & 0xFF) << 16) | ((b4 & 0xFF) << 24);
      pos += dataLength;
      featureID = data.readByte (pos++);
    }
    // Ends just past the terminator byte.
    this.position = (int) pos;
  }

  @Override
  public byte getPacketType () {
      return (byte)0xAE;
  }
  
  public boolean isAlwaysEncryptedEnabled() {
    
    boolean alwaysEncryptedEnabled = false;
    for (Byte featureID : this.featuresList) {
        if (featureID.equals (COLUMNENCRYPTION)) {
            alwaysEncryptedEnabled = true;
            break;
        }
    }
  
  return alwaysEncryptedEnabled;
  }
}
