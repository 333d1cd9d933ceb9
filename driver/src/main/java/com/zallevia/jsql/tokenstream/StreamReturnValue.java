package com.zallevia.jsql.tokenstream;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class StreamReturnValue extends StreamPacket
{
	private int paramOrdinal;
	private String paramName;
	private byte status;
	private int userType;
	private short flags;
	private TypeInfo typeInfo;
	private byte[] value;
	private int fieldOffset;
	
	public StreamReturnValue(TdsByteBuffer buffer)
	{
		this.paramOrdinal = buffer.readUShortLE();
		this.paramName = buffer.readBVarchar();
		this.status = buffer.readByte();
		this.userType = buffer.readLongLE();
		this.flags = buffer.readShortLE();
		this.typeInfo = new TypeInfo(buffer);
		
		this.fieldOffset = buffer.getPosition();

		this.value = this.readValue(buffer);
	}
	
	public int getPosition()
	{
		return position;
	}
	
	public byte getPacketType()
	{
		return (byte)0xAC;
	}
	
	public int getParamOrdinal()
	{
		return paramOrdinal;
	}
	
	public String getParamName()
	{
		return paramName;
	}
	
	public byte getStatus()
	{
		return status;
	}
	
	public int getUserType()
	{
		return userType;
	}
	
	public boolean isNullable()
	{
		return (flags & (short)0x01) != 0;
	}

	/***
	 * Return true if column data is case sensitive.
	 */
	public boolean isCaseSen()
	{
		return (flags & 0x02) != 0;
	}
	
	/***
	 * Return an integer value indicating the updatability of this
	 * column. The value can either be UPDATABLE_READ_ONLY,
	 * which is 0, UPDATABLE_READ_WRITE which is 1, or
	 * UPDATABLE_UNKNOWN which is 2.
	 * @return value indicating updatability.
	 */
	public int updatable()
	{
		return (flags & 0x0C) >> 2;
	}
	
	/***
	 * Return true if this column is an identity value. 
	 * @return true if identity.
	 */
	public boolean isIdentity()
	{
		return (flags & 0x10) != 0;
	}	
		
	/***
	 * Return true if column is computed.
	 * @return true if computed.
	 */
	public boolean isComputed()
	{
		return (flags & 0x20) != 0;
	}	
	
	/***
	 * Return true if this column is encrypted.
	 * @return true if encrypted.
	 */
	public boolean isEncrypted()
	{
		return (flags & 0x800) != 0;
	}	
	
	/***
	 * Get the TypeInfo instance that describes the type structure
	 * for this return value parameter.
	 * @return TypeInfo instance.
	 */
	public TypeInfo getTypeInfo()
	{
		return typeInfo;
	}
	
	/***
	 * Get the byte array for the return value.
	 * @return bytes of return value.
	 */
	public byte[] getValue()
	{
		return this.value;
	}
	
	/***
	 * Get the position of the field data in the buffer, past
	 * the length prefix of the value.
	 * @return offset of the field data.
	 */
	@Deprecated
	public int getFieldOffset()
	{
		if (this.typeInfo.isPartLenType())
			return  this.fieldOffset + 8;
		else if (this.typeInfo.isByteLenType())
			return  this.fieldOffset + 1;
		else if (this.typeInfo.isUshortLenType())
			return  this.fieldOffset + 2;
		else if (this.typeInfo.isLongLenType())
			return this.fieldOffset + 4;
		else
			return this.fieldOffset;
	}
	
	/***
	 * Based upon length of the value itself, read the
	 * column value.
	 * @param buffer
	 * 
	 * @return byte array value, and null if no data.
	 */
	private byte[] readValue(TdsByteBuffer buffer)
	{
		if (this.typeInfo.isPartLenType())
		{
			long expectedStreamLength = buffer.readLongLongLE();
			if (expectedStreamLength == -1)
				return null;
			
			if (expectedStreamLength != -2
					&& (expectedStreamLength < 0 || expectedStreamLength > Integer.MAX_VALUE))
				throw new IndexOutOfBoundsException("Invalid PLP length " + expectedStreamLength);
			
			ByteArrayOutputStream streamBuf = new ByteArrayOutputStream();
			int chunkLength;
			while ((chunkLength = buffer.readLongLE()) != 0)
			{
				byte[] data = buffer.getByteBuffer();
				int chunkPosition = buffer.getPosition();
				if (chunkLength < 0 || chunkLength > data.length - chunkPosition)
					throw new IndexOutOfBoundsException("PLP chunk length " + chunkLength + " exceeds the available data");
				if (expectedStreamLength != -2 && chunkLength > expectedStreamLength - streamBuf.size())
					throw new IndexOutOfBoundsException("PLP chunks exceed the declared length " + expectedStreamLength);
				streamBuf.write(data, chunkPosition, chunkLength);
				buffer.setPosition(chunkPosition+chunkLength);
			}
			
			if (expectedStreamLength == -2)
				return streamBuf.toByteArray();
			return Arrays.copyOf(streamBuf.toByteArray(), (int)expectedStreamLength);
		}
		else if (this.typeInfo.isFixedLenType())
			return buffer.read(this.typeInfo.getLength());
		else if (this.typeInfo.isByteLenType())
		{
			int length = buffer.readByte() & 0xFF; 
			if (length == 0)
				return null;
			return buffer.read(length);
		}
		else if (this.typeInfo.isUshortLenType())
		{
			int length = buffer.readUShortLE(); 
			if (length == 65535)
				return null;
			return buffer.read(length);
		}
		else if (this.typeInfo.isLongLenType())
		{
			int length = buffer.readLongLE();
			if (length == -1)
				return null;
			return buffer.read(length);
		}
		return null;
	}
}
