/*
 * Treats a list of byte arrays as one contiguous byte space, where sizes.get(i) gives how many
 * leading bytes of arrays.get(i) are valid. Each read walks the blocks from the start, adding up
 * sizes until it reaches the block that holds the offset, so the cost grows with the number of
 * blocks. Reads that run past the total size throw ArrayIndexOutOfBoundsException. close does
 * nothing.
 */
package com.zallevia.jsql.buffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class DataBytesListReader implements IDataReader {
  
  /**
   * arrays and sizes are parallel lists taken by reference, so a size may be smaller than its
   * array's length.
   */
  private List <byte []> arrays;
  private List <Integer> sizes;
  
  public DataBytesListReader (List <byte []> arrays, List <Integer> sizes) {
    this.arrays = arrays;
    this.sizes = sizes;
  }
  
  @Override
  public void close () {}

  @Override
  public byte readByte (long offset) {
    long current = 0;
    for (int i = 0; i < this.sizes.size (); i++) {
      if (offset < current + this.sizes.get (i)) {
        return this.arrays.get (i) [(int) (offset - current)];
      }
      current += this.sizes.get (i);
    }
    throw new ArrayIndexOutOfBoundsException ();
  }

  @Override
  public int readInt (long offset) {
    return (int) readValue (offset, 4);
  }

  @Override
  public long readLong (long offset) {
    return readValue (offset, 8);
  }

  @Override
  public int readUShortLE (long offset) {
    return (int) readValue (offset, 2);
  }

  @Override
  public void readBytes (long offset, byte [] dest, int destPos, int length) {
    // After the first partial copy, offset lands on the next block's start, so the loop keeps
    // copying block by block. If the blocks run out first, bytes already copied stay in dest and
    // the method throws.
    long current = 0;
    for (int i = 0; i < this.sizes.size (); i++) {
      if (offset < current + this.sizes.get (i)) {
        byte [] buf = this.arrays.get (i);
        int remain = (int) (this.sizes.get (i) - (offset - current));
        int available = Math.min (remain, length);
        System.arraycopy (buf, (int) (offset - current), dest, destPos, available);
        length -= available;
        if (length == 0)
          return;
        destPos += available;
        offset += available;
      }
      current += this.sizes.get (i);
    }
    throw new ArrayIndexOutOfBoundsException ();
  }

  @Override
  public void readToStream (OutputStream output, long offset, int length) throws IOException {
    // This works the same way as readBytes but writes to the stream. The stream may already have
    // received part of the range when the method throws for running past the end.
    long current = 0;
    for (int i = 0; i < this.sizes.size (); i++) {
      if (offset < current + this.sizes.get (i)) {
        byte [] buf = this.arrays.get (i);
        int remain = (int) (this.sizes.get (i) - (offset - current));
        int available = Math.min (remain, length);
        output.write (buf, (int) (offset - current), available);
        length -= available;
        if (length == 0)
          return;
        offset += available;
      }
      current += this.sizes.get (i);
    }
    throw new ArrayIndexOutOfBoundsException ();
  }

  @Override
  public ByteArrayInputStream toByteArrayInputStream (long offset, int length) {
    long current = 0;
    for (int i = 0; i < this.sizes.size (); i++) {
      if (offset < current + this.sizes.get (i)) {
        byte [] buf = this.arrays.get (i);
        int remain = (int) (this.sizes.get (i) - (offset - current));
        if (length <= remain)
          return new ByteArrayInputStream (buf, (int) (offset - current), length);
        break; // Data spans several blocks
      }
      current += this.sizes.get (i);
    }
    // Not enough data or not available in a single block
    byte [] buf = new byte [length];
    this.readBytes (offset, buf, 0, length);
    return new ByteArrayInputStream (buf, 0, length);
  }
  
  /**
   * On crossing a block boundary the method moves to the next block. For example, with sizes [3,
   * 5], readInt at offset 1 takes bytes 1 and 2 of block 0, then offset+2 = 3 reaches the
   * boundary, so bytes 0 and 1 of block 1 follow. A value running past the last block makes
   * arrays.get(++i) throw IndexOutOfBoundsException.
   */
  private long readValue (long offset, int count) {
    long current = 0;
    for (int i = 0; i < this.sizes.size (); i++) {
      if (offset < current + this.sizes.get (i)) {
        byte [] buf = this.arrays.get (i);
        long result = 0;
        for (int j = 0; j < count; j++) {
          if (offset + j >= current + this.sizes.get (i)) {
            current += this.sizes.get (i);
            buf = this.arrays.get (++i);
          }
          result |= (buf [(int) (offset + j - current)] & 0xFFL) << (8 * j);
        }
        return result;
      }
      current += this.sizes.get (i);
    }
    throw new ArrayIndexOutOfBoundsException ();
  }
  
}
