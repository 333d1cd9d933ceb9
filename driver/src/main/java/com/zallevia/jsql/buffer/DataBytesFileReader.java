/*
 * Gives random access to a file through one cached window of bufSize bytes. seek keeps the window
 * when the requested offset is inside it. Otherwise it opens the file on first use, reads a new
 * window starting at that offset, and records where it begins. The byte, value, array and stream
 * reads all go through seek, and multi-byte values are built one byte at a time, little-endian.
 * close closes the file handle, deletes the file and marks the reader closed, so any later read
 * needing new data throws.
 */
package com.zallevia.jsql.buffer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class DataBytesFileReader implements IDataReader {
  
  /**
   * The file is set to null by close, which is how seek detects that the reader is closed.
   */
  private File file;
  private RandomAccessFile raf;
  /**
   * pos is the file offset of buf[0], and len is the number of valid bytes in buf. Both start at
   * -1, so pos + len = -2 and every non-negative offset falls outside the window on the first
   * call.
   */
  private long pos;
  private long len;
  private byte [] buf;
  
  public DataBytesFileReader (File file, int bufSize) {
    this.file = file;
    this.raf = null;
    this.buf = new byte [bufSize];
    this.pos = -1;
    this.len = -1;
  }
  
  /**
   * For example, with bufSize 4096 and a window of pos 0, len 4096, offset 100 causes no I/O,
   * while offset 5000 refills the window with pos set to 5000.
   */
  private void seek (long offset) {
    if (offset < 0)
      throw new ArrayIndexOutOfBoundsException ();
    try {
      if (offset < this.pos || offset >= this.pos + this.len) {
        if (this.file == null)
          throw new RuntimeException ("File is already closed");
        if (this.raf == null)
          this.raf = new RandomAccessFile (this.file.getAbsoluteFile (), "r");
        this.raf.seek (offset);
        this.len = this.raf.read (this.buf);
        // A read of -1 means the offset is at or past the end of the file. pos is reset so the
        // stale window is never reused.
        if (this.len < 0) {
          this.pos = -1;
          throw new ArrayIndexOutOfBoundsException ();
        }
        this.pos = offset;
      }
    } catch (FileNotFoundException ex) {
      throw new RuntimeException (ex);
    } catch (IOException ex) {
      throw new RuntimeException (ex);
    }
  }
  
  @Override
  public void close () {
    try {
      if (this.raf != null)
        this.raf.close ();
    } catch (IOException ex) {
    }
    if (this.file != null) {
      this.file.delete ();
      this.file = null;
    }
  }

  @Override
  public byte readByte (long offset) {
    this.seek (offset);
    return this.buf [(int) (offset - this.pos)];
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
    // Copies whatever the current window holds. Any remainder is read straight from the file into
    // dest without refilling the window, and a short read throws ArrayIndexOutOfBoundsException.
    this.seek (offset);
    int remain = (int) (this.len - (offset - this.pos));
    int available = Math.min (remain, length);
    System.arraycopy (this.buf, (int) (offset - this.pos), dest, destPos, available);
    length -= available;
    if (length == 0)
      return;
    destPos += available;
    offset += available;
    try {
      this.raf.seek (offset);
      int size = this.raf.read (dest, destPos, length);
      if (size < length)
        throw new ArrayIndexOutOfBoundsException ();
    } catch (IOException ex) {
      throw new RuntimeException (ex);
    }
  }

  @Override
  public void readToStream (OutputStream output, long offset, int length) throws IOException {
    // Each pass refills the window at the current offset, so a long range is written out one
    // window at a time.
    while (length > 0) {
      this.seek (offset);
      int remain = (int) (this.len - (offset - this.pos));
      int available = Math.min (remain, length);
      output.write (this.buf, (int) (offset - this.pos), available);
      length -= available;
      offset += available;
    }
  }

  @Override
  public ByteArrayInputStream toByteArrayInputStream (long offset, int length) {
    byte [] buf = new byte [length];
    this.readBytes (offset, buf, 0, length);
    return new ByteArrayInputStream (buf, 0, length);
  }
  
  /**
   * seek is called once per byte, so a value that crosses the window edge triggers a refill
   * partway through. For example, with count 2 at offset pos+len-1, the first byte comes from the
   * old window; the second refills at offset+1, where the index works out to 0.
   */
  private long readValue (long offset, int count) {
    long result = 0;
    for (int j = 0; j < count; j++) {
      this.seek (offset + j);
      result |= (this.buf [(int) (offset - this.pos + j)] & 0xFFL) << (8 * j);
    }
    return result;
  }
  
}
