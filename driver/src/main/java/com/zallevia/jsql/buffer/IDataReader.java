/*
 * Provides random read access by absolute offset to a byte source. The implementations shown
 * decode multi-byte values little-endian and throw ArrayIndexOutOfBoundsException when a read goes
 * past their data.
 */
package com.zallevia.jsql.buffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

public interface IDataReader {
  byte readByte (long offset);
  int readInt (long offset);
  long readLong (long offset);
  int readUShortLE (long offset);
  void readBytes (long offset, byte [] dest, int destPos, int length);
  void readToStream (OutputStream output, long offset, int length) throws IOException;
  ByteArrayInputStream toByteArrayInputStream (long offset, int length);
  void close ();
}
