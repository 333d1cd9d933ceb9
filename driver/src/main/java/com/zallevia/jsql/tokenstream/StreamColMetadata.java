package com.zallevia.jsql.tokenstream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.zallevia.jsql.IOBuffer;

/***
 * The COLMETADATA token: a USHORT column count followed by one
 * ColumnData entry per column. A count of 0xFFFF means no metadata.
 * The instance is the list of the columns of the result set.
 */
public final class StreamColMetadata extends StreamPacket implements Iterable<ColumnData>
{
	private List<ColumnData> columns = new ArrayList<ColumnData>();

	/***
	 * An empty list, filled with add().
	 */
	public StreamColMetadata()
	{
	}

	/***
	 * Read the column meta data from the byte buffer, which is positioned
	 * just after the token byte.
	 * @param byteBuffer buffer positioned at the column count.
	 */
	public StreamColMetadata(TdsByteBuffer byteBuffer)
	{
		int count = byteBuffer.readUShortLE();
		if (count == 0xFFFF)
			count = 0;
		for (int i = 0; i < count; i++)
			columns.add(new ColumnData(byteBuffer));
		this.position = byteBuffer.getPosition();
	}

	public byte getPacketType()
	{
		return (byte)0x81;
	}

	public int size()
	{
		return columns.size();
	}

	public ColumnData get(int index)
	{
		return columns.get(index);
	}

	public void add(ColumnData column)
	{
		columns.add(column);
	}

	public ColumnData[] toArray(ColumnData[] array)
	{
		return columns.toArray(array);
	}

	public Iterator<ColumnData> iterator()
	{
		return columns.iterator();
	}

	/***
	 * Write the token, the column count and the metadata of each column,
	 * as the bulk load stream sends it before its rows.
	 */
	public void write(IOBuffer buffer)
	{
		buffer.bufferAppendByte((byte)0x81);
		buffer.bufferAppendUShortLE(columns.size());
		for (ColumnData column : columns)
			column.write(buffer);
	}
}
