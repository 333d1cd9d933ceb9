/*
 * Collects the attribute values of a user-defined SQL type into a caller-supplied Vector, in the
 * order the write methods are called, instead of sending them anywhere. Blob, Clob, SQLData and
 * Struct values are wrapped in CRSSerialBlob, CRSSerialClob and CRSSerialStruct, and the last two
 * also receive the shared type map. Other supported values are appended as given, with primitives
 * boxed. The ASCII, binary and character stream, array, URL, NClob, NString, RowId and SQLXML
 * writers throw instead.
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
import java.sql.SQLType;
import java.sql.SQLXML;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Vector;

class CRSSQLOutputImpl implements SQLOutput {

  /**
   * Simply, a minimalistic implementation of SQLOutput interface
   * with storing each value into a simple Vector and not
   * writing them to a socket (like Driver classes implementaion do)
   */

  private Vector attribs;
  /**
   * Type map passed on to CRSSerialStruct by writeObject(SQLData) and writeStruct; this class
   * never reads it itself.
   */
  private Map map;

  /**
   * Keeps the given Vector itself, so each write lands in the caller's Vector at the next index,
   * and readers must consume attributes in the same order.
   */
  CRSSQLOutputImpl(Vector attribs, Map map) {
    this.attribs = attribs;
    this.map = map;
  }

  public void writeAsciiStream(InputStream inputStream) throws SQLException {
    // UnsupportedOperationException is unchecked, so a caller that catches only SQLException will
    // not catch it.
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public void writeBigDecimal(BigDecimal bigDecimal) throws SQLException {
    attribs.add(bigDecimal);
  }

  public void writeBinaryStream(InputStream inputStream) throws SQLException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public void writeBlob(Blob blob) throws SQLException {
    // A null Blob is still appended as null, so it keeps its slot and later attributes keep their
    // positions.
    attribs.add(blob == null ? null : new CRSSerialBlob(blob));
  }

  public void writeBoolean(boolean b) throws SQLException {
    // The primitive is autoboxed before it is stored; for example, writeInt(5) appends an Integer
    // 5.
    attribs.add(b);
  }

  public void writeByte(byte b) throws SQLException {
    attribs.add(b);
  }

  public void writeBytes(byte[] bytes) throws SQLException {
    attribs.add(bytes);
  }

  public void writeCharacterStream(Reader reader) throws SQLException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public void writeClob(Clob clob) throws SQLException {
    attribs.add(clob == null ? null : new CRSSerialClob(clob));
  }

  public void writeDate(Date date) throws SQLException {
    attribs.add(date);
  }

  public void writeDouble(double d) throws SQLException {
    attribs.add(d);
  }

  public void writeFloat(float f) throws SQLException {
    attribs.add(f);
  }

  public void writeInt(int i) throws SQLException {
    attribs.add(i);
  }

  public void writeLong(long l) throws SQLException {
    attribs.add(l);
  }

  public void writeObject(SQLData sqlData) throws SQLException {
    // As with blobs, null is stored as a placeholder; otherwise the object is wrapped together
    // with the type map.
    attribs.add(sqlData == null ? null : new CRSSerialStruct(sqlData, map));
  }

  public void writeRef(Ref ref) throws SQLException {
    if (ref == null) {
      attribs.add(null);
    } else {
      attribs.add(ref);
    }
  }

  public void writeShort(short s) throws SQLException {
    attribs.add(s);
  }

  public void writeString(String string) throws SQLException {
     attribs.add(string);
  }

  public void writeStruct(Struct struct) throws SQLException {
    // The struct is wrapped with the type map in the same way as SQLData in writeObject.
    CRSSerialStruct ss = new CRSSerialStruct(struct, map);
    attribs.add(ss);
  }

  public void writeTime(Time time) throws SQLException {
    attribs.add(time);
  }

  public void writeTimestamp(Timestamp timestamp) throws SQLException {
    attribs.add(timestamp);
  }

  public void writeArray(Array array) throws SQLException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public void writeURL(URL url) throws SQLException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public void writeNClob(NClob nClob) throws SQLException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public void writeNString(String string) throws SQLException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public void writeRowId(RowId rowId) throws SQLException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public void writeSQLXML(SQLXML sqlxml) throws SQLException {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public void writeObject(Object o, SQLType targetSqlType) throws SQLException {
    // targetSqlType is ignored, and the object is stored as given, without the serial wrapping
    // that writeBlob, writeClob or writeStruct apply.
    attribs.add(o);
  }

}
