/*
 * Implements SQLOutput by appending each written value to the Vector passed to the constructor, so
 * its holder reads the attributes back in write order. Primitives are boxed, and Blob, Clob,
 * Struct and SQLData values are turned into serial forms. The rest are stored as given.
 */
package com.zallevia.jsql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLOutput;
import java.sql.SQLXML;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Vector;

/**
 * Implements SQL Output interface.
 */
public class CRSSQLOutputImpl implements SQLOutput
{
/**
 * Each write appends one entry, in call order; the N, RowId and SQLXML writes throw.
 */
private Vector attribs;
private Map map;

/**
 * Keeps the caller's Vector itself, so writes appear directly in it; map is only passed on to
 * CRSSerialStruct.
 */
CRSSQLOutputImpl(Vector attribs, Map map)
{
this.attribs = attribs;
this.map = map;
}

public void writeAsciiStream(InputStream x) throws SQLException
{
attribs.add(x);
}

public void writeBigDecimal(BigDecimal x) throws SQLException
{
attribs.add(x);
}

public void writeBinaryStream(InputStream x) throws SQLException
{
attribs.add(x);
}

public void writeBlob(Blob x) throws SQLException
{
// A null Blob is stored as a null entry so the attribute keeps its position; otherwise it is
// wrapped in a CRSSerialBlob.
if (x == null)
        {
        attribs.add(x);
        return;
        }
attribs.add (new CRSSerialBlob(x));
}

public void writeBoolean(boolean x) throws SQLException
{
// Primitives are boxed, so writeInt(5) appends Integer 5.
attribs.add(new Boolean(x));
}

public void writeByte(byte x) throws SQLException
{
attribs.add(new Byte(x));
}

public void writeBytes(byte[] x) throws SQLException
{
attribs.add(x);
}

public void writeCharacterStream(Reader x) throws SQLException
{
attribs.add(x);
}

public void writeClob(Clob x) throws SQLException
{
if (x == null)
        {
        attribs.add(x);
        return;
        }
// SerialClob from javax.sql.rowset.serial copies the Clob's characters into the entry.
attribs.add(new javax.sql.rowset.serial.SerialClob(x));
}

public void writeDate(Date x) throws SQLException
{
attribs.add(x);
}

public void writeDouble(double x) throws SQLException
{
attribs.add(new Double(x));
}

public void writeFloat(float x) throws SQLException
{
attribs.add(new Float(x));
}

public void writeInt(int x) throws SQLException
{
attribs.add(new Integer(x));
}

public void writeLong(long x) throws SQLException
{
attribs.add(new Long(x));
}

public void writeObject(SQLData x) throws SQLException
{
if (x == null)
        {
        attribs.add(x);
        return;
        }
// An SQLData value becomes a CRSSerialStruct built with map, the same conversion writeStruct
// applies to a Struct.
attribs.add(new CRSSerialStruct(x,map));
}

public void writeRef(Ref x) throws SQLException
{
if (x == null)
        {
        attribs.add(x);
        return;
        }
// Unlike Blob and Clob, a non-null Ref is stored as given, not converted.
attribs.add(x);
}

public void writeShort(short x) throws SQLException
{
attribs.add(new Short(x));
}

public void writeString(String x) throws SQLException
{
attribs.add(x);
}

public void writeStruct(Struct x) throws SQLException 
{
// Like the other object writes, a null value is stored as null.
if (x == null)
        {
        attribs.add(x);
        return;
        }
CRSSerialStruct crsStruct = new CRSSerialStruct(x,map);
attribs.add(crsStruct);
}


public void writeTime(Time x) throws SQLException
{
attribs.add(x);
}

public void writeTimestamp(Timestamp x) throws SQLException
{
attribs.add(x);
}

public void writeArray(Array x) throws SQLException 
{
// Arrays are stored as given, without a serial conversion.
attribs.add(x);
}

public void writeURL(URL x) throws SQLException 
{
attribs.add(x);
}

public void writeNClob(NClob value) throws SQLException {
    throw new UnsupportedOperationException("Not supported yet.");
}

public void writeNString(String value) throws SQLException {
    throw new UnsupportedOperationException("Not supported yet.");
}

public void writeRowId(RowId value) throws SQLException {
    throw new UnsupportedOperationException("Not supported yet.");
}

public void writeSQLXML(SQLXML value) throws SQLException {
    throw new UnsupportedOperationException("Not supported yet.");
}
}
