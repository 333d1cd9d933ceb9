/*
 * Reads values one after another from a byte array, moving a single cursor forward by exactly the
 * bytes each read uses, so calls must come in the order the data was written. Integer readers
 * build little- or big-endian values byte by byte. String readers take a character-count prefix
 * and decode UTF-16LE. The money and decimal readers rebuild BigDecimal values from reordered
 * bytes. No method checks bounds, so reading past the end of the array throws
 * ArrayIndexOutOfBoundsException.
 */
package com.zallevia.jsql.tokenstream;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;

public class TdsByteBuffer {
	
	private byte[] byteBuffer;
	private int position;
	
	/**
	 * Wraps the caller's array itself without copying it, so later changes to that array are seen
	 * by reads.
	 */
	public TdsByteBuffer(byte[] b) {
		byteBuffer = b;
		position = 0;
	}
	
	public TdsByteBuffer(byte[] b, int pos) {
		byteBuffer = b;
		position = pos;
	}
	
	/**
	 * Returns the backing array, not a copy.
	 */
	public byte[] getByteBuffer() {
		return byteBuffer;
	}
	
	public int getPosition() {
		return position;
	}
	
	/**
	 * Has no range check, so a bad position only fails on the next read.
	 */
	public void setPosition( int pos ) {
		position = pos;
	}
	
	/**
	 * len must be non-negative and no more than the bytes left; the cursor moves only after the
	 * copy succeeds.
	 */
	public byte[] read(int len) {
		byte[] value = new byte[len];
		
		System.arraycopy(byteBuffer, position, value, 0, value.length);
		position += value.length;

		return value;
	}
	
	public byte readByte() {
		return byteBuffer[position++];
	}
	   
	public short readShortLE() {
		return (short)((byteBuffer[position++]&0xFF)  |
					  ((byteBuffer[position++]&0xFF)<<8));
	}

	public short readShortBE() {
		return (short)(((byteBuffer[position++]&0xFF)<<8) |
					   (byteBuffer[position++]&0xFF));
	}
	
	/**
	 * Masks each byte so the result is in 0..65535; bytes FF 01 give 0x01FF = 511.
	 */
	public int readUShortLE() {
		return ((byteBuffer[position++]&0xFF) |
					((byteBuffer[position++]&0xFF)<<8));
	}

	public int readUShortBE() {
		return (((byteBuffer[position++]&0xFF)<<8) |
					  (byteBuffer[position++]&0xFF));
	}

	/**
	 * Returns a signed int: a last byte of 0x80 or more makes the result negative, unlike
	 * readULongLE.
	 */
	public int readLongLE() {
	    return ((byteBuffer[position++]&0xFF) |
			        ((byteBuffer[position++]&0xFF)<<8)|
				    ((byteBuffer[position++]&0xFF)<<16)|
					((byteBuffer[position++]&0xFF)<<24));
	}

	public int readLongBE() {
		return (((byteBuffer[position++]&0xFF)<<24)|
				     ((byteBuffer[position++]&0xFF)<<16)|
					 ((byteBuffer[position++]&0xFF)<<8) |
					  (byteBuffer[position++]&0xFF));
	}

	/**
	 * The 0xFFL masks keep the arithmetic in long, so bytes FF FF FF FF give 4294967295 rather
	 * than -1.
	 */
	public long readULongLE() {
	    return ((byteBuffer[position++]&0xFFL) |
				     ((byteBuffer[position++]&0xFFL)<<8)|
					 ((byteBuffer[position++]&0xFFL)<<16)|
					 ((byteBuffer[position++]&0xFFL)<<24));
	}

	public long readULongBE() {
		return (((byteBuffer[position++]&0xFFL)<<24)|
				      ((byteBuffer[position++]&0xFFL)<<16)|
					  ((byteBuffer[position++]&0xFFL)<<8) |
					   (byteBuffer[position++]&0xFFL));
	}
	
	/**
	 * The first two bytes use int masks, which is enough because their shifted values stay below
	 * 65536 before widening to long.
	 */
	public long readLongLongLE() {
	    return ((byteBuffer[position++]&0xFF) |
				     ((byteBuffer[position++]&0xFF)<<8)  |
				     ((byteBuffer[position++]&0xFFL)<<16)|
				     ((byteBuffer[position++]&0xFFL)<<24)|
				     ((byteBuffer[position++]&0xFFL)<<32)|
				     ((byteBuffer[position++]&0xFFL)<<40)|
				     ((byteBuffer[position++]&0xFFL)<<48)|
					 ((byteBuffer[position++]&0xFFL)<<56));
	}

	public long readLongLongBE() {
        return (((byteBuffer[position++]&0xFFL)<<56) | 
			          ((byteBuffer[position++]&0xFFL)<<48) |
			          ((byteBuffer[position++]&0xFFL)<<40) |
					  ((byteBuffer[position++]&0xFFL)<<32) |
					  ((byteBuffer[position++]&0xFFL)<<24) |
					  ((byteBuffer[position++]&0xFFL)<<16) |
					  ((byteBuffer[position++]&0xFFL)<<8)  |
					   (byteBuffer[position++]&0xFFL));
	}

	/**
	 * Reads eight big-endian bytes just as readLongLongBE does, so a top bit of 1 still gives a
	 * negative long.
	 */
	public long readULongLongBE() {
		return ((byteBuffer[position++]&0xFFL)<<56)|
      		   ((byteBuffer[position++]&0xFFL)<<48)|
      		   ((byteBuffer[position++]&0xFFL)<<40)|
      		   ((byteBuffer[position++]&0xFFL)<<32)|
      		   ((byteBuffer[position++]&0xFFL)<<24)|
      		   ((byteBuffer[position++]&0xFFL)<<16)|
      		   ((byteBuffer[position++]&0xFFL)<<8) |
      		    (byteBuffer[position++]&0xFFL);
	}

	/**
	 * The prefix counts UTF-16 code units, so the byte length is twice it: a prefix of 3 reads 6
	 * more bytes.
	 */
	public String readUSVarchar() {
		byte [] value = new byte[readUShortLE()*2];
		System.arraycopy(byteBuffer, position, value, 0, value.length);
		position += value.length;
		return new String(value, Charset.forName("UTF-16LE"));
	}

	/**
	 * Works like readUSVarchar with a one-byte count, so it reads at most 255 characters.
	 */
	public String readBVarchar() {
		byte [] value = new byte[(byteBuffer[position++]&0xFF)*2];
		System.arraycopy(byteBuffer, position, value, 0, value.length);
		position += value.length;
		return new String(value, Charset.forName("UTF-16LE"));
	}

	/**
	 * The eight bytes are two four-byte little-endian halves, high half first; each half is
	 * reversed into big-endian order for BigInteger's two's-complement constructor, and scale 4
	 * turns a raw 12345 into 1.2345.
	 */
	public BigDecimal readMoney() {
		byte [] bytes = new byte[8];
		bytes[0] = byteBuffer[position + 3];
		bytes[1] = byteBuffer[position + 2];
		bytes[2] = byteBuffer[position + 1];
		bytes[3] = byteBuffer[position + 0];
		bytes[4] = byteBuffer[position + 7];
		bytes[5] = byteBuffer[position + 6];
		bytes[6] = byteBuffer[position + 5];
		bytes[7] = byteBuffer[position + 4];
		position += bytes.length;
		return new BigDecimal(new BigInteger(bytes), 4);
	}

	/**
	 * Four little-endian bytes are reversed to big-endian; the value is signed and scaled by 4, so
	 * FF FF FF FF gives -0.0001.
	 */
	public BigDecimal readSmallMoney() {
		byte [] bytes = new byte[4];
		bytes[0] = byteBuffer[position + 3];
		bytes[1] = byteBuffer[position + 2];
		bytes[2] = byteBuffer[position + 1];
		bytes[3] = byteBuffer[position + 0];
		position += bytes.length;
		return new BigDecimal(new BigInteger(bytes), 4);
	}
	
	/**
	 * length counts the sign byte plus the magnitude; a sign byte of 0 means negative and any
	 * other value positive.
	 */
	public BigDecimal readDecimal(int length, int scale) {
		int sign = (byteBuffer[position++] == 0 ? -1 : 1);
		byte [] bytes = new byte[length - 1];

		// Reverses the little-endian magnitude: length 5 with bytes 01 39 30 00 00 gives 0x3039 =
		// 12345, which at scale 2 is 123.45.
		for (int index = 1; index < length; index++)
			bytes[length - index - 1] = byteBuffer[position++];
		
		return new BigDecimal(new BigInteger(sign, bytes),scale);
	}
}
