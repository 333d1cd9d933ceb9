/*
 * Reads directly from a single in-memory byte array, casting each long offset to int and decoding
 * multi-byte values little-endian. There are no bounds checks of its own, so out-of-range offsets
 * throw from the array access or System.arraycopy. close does nothing.
 */
package com.zallevia.jsql.buffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DataBytesReader implements IDataReader {
  
  private byte [] buffer;
  
  public DataBytesReader (byte [] buffer) {
    this.buffer = buffer;
  }

  @Override
  public void close () {
  }

  @Override
  public byte readByte (long offset) {
    return this.buffer [(int) offset];
  }

  @Override
  public int readInt (long offset) {
    int b1 = this.buffer [(int) offset    ] & 0xFF;
    int b2 = this.buffer [(int) offset + 1] & 0xFF;
    int b3 = this.buffer [(int) offset + 2] & 0xFF;
    int b4 = this.buffer [(int) offset + 3] & 0xFF;
    // For example, bytes 01 02 03 04 give 0x04030201.
    return b1 | (b2 << 8) | (b3 << 16) | (b4 << 24);
  }

  @Override
  public long readLong (long offset) {
    // Each byte is widened to long before shifting so that shifts of 32 to 56 keep their bits; int
    // shifts only use the low five bits of the shift count.
    long b1 = this.buffer [(int) offset    ] & 0xFF;
    long b2 = this.buffer [(int) offset + 1] & 0xFF;
    long b3 = this.buffer [(int) offset + 2] & 0xFF;
    long b4 = this.buffer [(int) offset + 3] & 0xFF;
    long b5 = this.buffer [(int) offset + 4] & 0xFF;
    long b6 = this.buffer [(int) offset + 5] & 0xFF;
    long b7 = this.buffer [(int) offset + 6] & 0xFF;
    long b8 = this.buffer [(int) offset + 7] & 0xFF;
    return b1 | (b2 << 8) | (b3 << 16) | (b4 << 24) | (b5 << 32) | (b6 << 40) | (b7 << 48) | (b8 << 56);
  }

  @Override
  public int readUShortLE (long offset) {
    return (this.buffer [(int) offset] & 0xFF) | ((this.buffer [(int) offset + 1] & 0xFF) << 8);
  }

  @Override
  public void readBytes (long offset, byte [] dest, int destPos, int length) {
    System.arraycopy (this.buffer, (int) offset, dest, destPos, length);
  }

  @Override
  public void readToStream (OutputStream output, long offset, int length) throws IOException {
    output.write (this.buffer, (int) offset, length);
  }

  @Override
  public ByteArrayInputStream toByteArrayInputStream (long offset, int length) {
    // The stream wraps the same array without copying it, so later changes to the buffer show
    // through the stream.
    return new ByteArrayInputStream (this.buffer, (int) offset, length);
  }
  
}
