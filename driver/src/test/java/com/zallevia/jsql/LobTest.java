package com.zallevia.jsql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Blobs, Clobs, streams and XML over 8000 bytes on the TDS stand-in, inline (PLP) and in the JSQLLOB locator mode. */
class LobTest {
    /**
     * Filled once from a Random seeded with 7, so every run uses the same 20000 bytes.
     */
    private static final byte[] BIN = new byte[20000];
    /**
     * 9000 letters a to z repeating, then "needle", é and a CJK character: 9008 characters in all,
     * with "needle" starting at position 9001.
     */
    private static final String TEXT;
    /**
     * Each JSQLLOB call names a column and its table, and the result comes back as a locator
     * rather than as the value.
     */
    private static final String LOCATORS = "SELECT JSQLLOB(IMG, LOB_T), JSQLLOB(DOC, LOB_T) FROM LOB_T WHERE ID = 1";

    static {
        StringBuilder sb = new StringBuilder();
        new java.util.Random(7).nextBytes(BIN);
        // Character i is 'a' + i % 26, so 1-based positions 1, 27, 53 and so on hold 'a'.
        for (int i = 0; i < 9000; i++) sb.append((char) ('a' + i % 26));
        TEXT = sb.append("needle\u00e9\u4e2d").toString();
    }

    private static String read(Reader r) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] b = new char[3000];
        // read returns -1 at the end, which ends the loop; with a non-empty buffer it does not
        // return 0.
        for (int n; (n = r.read(b)) > 0; ) sb.append(b, 0, n);
        return sb.toString();
    }

    /** Row 1 through the stream, LOB and XML setters (PLP and NTEXT parameters). */
    @BeforeEach
    void table() throws SQLException {
        try (Connection con = TestSupport.connect(); Statement s = con.createStatement()) {
            s.executeUpdate("DROP TABLE IF EXISTS LOB_T");
            s.executeUpdate("CREATE TABLE LOB_T (ID INT PRIMARY KEY, B VARBINARY(MAX), C NVARCHAR(MAX), IMG IMAGE, DOC NTEXT, X XML)");
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO LOB_T VALUES (1, ?, ?, ?, ?, ?)")) {
                // The length passed matches the data, while setBlob and setClob below take streams
                // without a length.
                ps.setBinaryStream(1, new ByteArrayInputStream(BIN), BIN.length);
                ps.setCharacterStream(2, new StringReader(TEXT), TEXT.length());
                ps.setBlob(3, new ByteArrayInputStream(BIN));
                ps.setClob(4, new StringReader(TEXT));
                SQLXML xml = con.createSQLXML();
                xml.setString("<doc>" + TEXT + "</doc>");
                ps.setSQLXML(5, xml);
                assertEquals(1, ps.executeUpdate());
            }
        }
    }

    @Test
    void largeValuesRoundTripThroughParametersAndGetters() throws Exception {
        try (Connection con = TestSupport.connect(); Statement s = con.createStatement()) {
            try (ResultSet rs = s.executeQuery("SELECT B, C, IMG, DOC, X FROM LOB_T");
                 PreparedStatement ps = con.prepareStatement("INSERT INTO LOB_T VALUES (2, ?, ?, ?, ?, ?)")) {
                assertTrue(rs.next());
                // Row 2 is built from row 1's values, each moved through a different setter from
                // the one that wrote row 1.
                ps.setBytes(1, rs.getBytes(1));
                ps.setString(2, rs.getString(2));
                ps.setBlob(3, rs.getBlob(3));
                ps.setNClob(4, rs.getNClob(4));
                ps.setSQLXML(5, rs.getSQLXML(5));
                assertEquals(1, ps.executeUpdate());
            }
            try (ResultSet rs = s.executeQuery("SELECT B, C, IMG, DOC, X FROM LOB_T ORDER BY ID")) {
                for (int row = 1; row <= 2; row++) {
                    assertTrue(rs.next());
                    assertArrayEquals(BIN, rs.getBinaryStream(1).readAllBytes());
                    assertEquals(TEXT, read(rs.getCharacterStream(2)));
                    assertArrayEquals(BIN, rs.getBlob(3).getBytes(1, BIN.length));
                    assertEquals(TEXT, rs.getClob(4).getSubString(1, TEXT.length()));
                    assertEquals("<doc>" + TEXT + "</doc>", rs.getSQLXML(5).getString());
                }
            }
            // Row 3 sets only the ID, leaving every LOB column NULL.
            s.executeUpdate("INSERT INTO LOB_T (ID) VALUES (3)");
            try (ResultSet rs = s.executeQuery("SELECT IMG, DOC FROM LOB_T WHERE ID = 3")) {
                assertTrue(rs.next());
                assertNull(rs.getBlob(1));   // SQL NULL, not an empty LOB
                assertNull(rs.getClob(2));
            }
        }
    }

    @Test
    void blobAndClobSearchAndPartialReadsInlineAndByLocator() throws Exception {
        // A 0-based copy of bytes 9000 to 9009, which are LOB positions 9001 to 9010, since LOB
        // positions start at 1.
        byte[] part = Arrays.copyOfRange(BIN, 9000, 9010);
        try (Connection con = TestSupport.connect(); Statement s = con.createStatement()) {
            con.setAutoCommit(false);
            // The same checks run on the plain query and on the locator query; only the locator
            // query must yield JSQLBlob and JSQLClob.
            for (String sql : new String[] {"SELECT IMG, DOC FROM LOB_T", LOCATORS}) {
                try (ResultSet rs = s.executeQuery(sql)) {
                    assertTrue(rs.next());
                    Blob b = rs.getBlob(1);
                    Clob c = rs.getClob(2);
                    assertEquals(sql.contains("JSQLLOB"), b instanceof JSQLBlob && c instanceof JSQLClob);
                    assertEquals(BIN.length, b.length());
                    assertArrayEquals(part, b.getBytes(9001, 10));
                    assertArrayEquals(part, b.getBinaryStream(9001, 10).readAllBytes());
                    // Searching from position 1 finds the slice at 1-based position 9001.
                    assertEquals(9001, b.position(part, 1));
                    assertEquals(TEXT.length(), c.length());
                    assertEquals("needle\u00e9", c.getSubString(9001, 7));
                    assertEquals(9001, c.position("needle", 1));
                    assertEquals(27, c.position("a", 2));   // the search starts at 2
                    assertEquals(2, b.getBytes(BIN.length - 1, 10).length);   // only the bytes that exist
                    assertEquals(TEXT, read(c.getCharacterStream()));
                }
            }
            Blob made = con.createBlob();
            made.setBytes(1, new byte[] {1, 2, 3, 4});
            // setBinaryStream(3) writes from position 3, so {1, 2, 3, 4} becomes 1, 2, 9, 9, 9:
            // two bytes overwritten and one added, for a length of 5.
            made.setBinaryStream(3).write(new byte[] {9, 9, 9});   // written from position 3 on
            assertEquals(5, made.length());
            assertArrayEquals(new byte[] {1, 2, 9, 9, 9}, made.getBytes(1, 5));
            con.commit();
        }
    }

    @Test
    void locatorModeReadAndWrite() throws Exception {
        TestSupport.licensed(true);
        // With this URL option, a plain SELECT of IMG returns a JSQLBlob, which the cast below
        // needs.
        try (Connection con = DriverManager.getConnection(TestSupport.url("/preExecuteMetaData=true"))) {
            con.setAutoCommit(false);
            try (PreparedStatement ps = con.prepareStatement("SELECT ID, IMG, DOC FROM LOB_T WHERE ID = ?")) {
                ps.setInt(1, 1);
                try (ResultSet rs = ps.executeQuery()) {
                    assertTrue(rs.next());
                    JSQLBlob blob = (JSQLBlob) rs.getBlob(2);   // the cast DatabaseTest.blobTest makes
                    assertArrayEquals(BIN, blob.getBinaryStream().readAllBytes());
                    assertEquals(TEXT, read(rs.getCharacterStream(3)));
                    // Overwrites bytes 1 and 2, then truncate(4) keeps four bytes: -1, -2 and the
                    // original third and fourth bytes.
                    blob.setBytes(1, new byte[] {-1, -2});
                    blob.truncate(4);
                    // Writing from 0 puts the text before the old content rather than over it: the
                    // row later reads "It's " followed by TEXT.
                    try (Writer w = rs.getNClob(3).setCharacterStream(0)) {
                        w.write("It's ");
                    }
                }
            }
            // The changes are committed here and then read back on a separate connection.
            con.commit();
        }
        try (Connection con = TestSupport.connect(); Statement s = con.createStatement()) {
            try (ResultSet rs = s.executeQuery("SELECT IMG, DOC FROM LOB_T")) {
                assertTrue(rs.next());
                assertArrayEquals(new byte[] {-1, -2, BIN[2], BIN[3]}, rs.getBytes(1));
                assertEquals("It's " + TEXT, rs.getString(2));
            }
        }
    }

    @Test
    void readingAFreedOrOutOfRangePartFails() throws Exception {
        try (Connection con = TestSupport.connect(); Statement s = con.createStatement()) {
            con.setAutoCommit(false);
            try (ResultSet rs = s.executeQuery("SELECT IMG FROM LOB_T")) {
                assertTrue(rs.next());
                Blob b = rs.getBlob(1);
                // Two bytes starting at the last position run one past the end.
                assertThrows(SQLException.class, () -> b.getBinaryStream(BIN.length, 2));
                // After free, any read of the Blob fails.
                b.free();
                assertThrows(SQLException.class, () -> b.getBytes(1, 1));
            }
            try (ResultSet rs = s.executeQuery(LOCATORS)) {
                assertTrue(rs.next());
                Blob b = rs.getBlob(1);
                Clob c = rs.getClob(2);
                // On a locator Clob an out-of-range substring throws IndexOutOfBoundsException.
                // Two characters from position 9008 run one past the end.
                assertThrows(IndexOutOfBoundsException.class, () -> c.getSubString(TEXT.length(), 2));
                // The failure shows only when the stream is read, as an IOException naming
                // READTEXT.
                IOException past = assertThrows(IOException.class, () -> b.getBinaryStream(BIN.length, 2).readAllBytes());
                assertTrue(past.getMessage().contains("READTEXT"), past.getMessage());
                // After the row is deleted inside the open transaction, the locator no longer
                // resolves, and length reports an invalid text pointer.
                s.executeUpdate("DELETE FROM LOB_T");
                SQLException gone = assertThrows(SQLException.class, b::length);
                assertTrue(gone.getMessage().contains("Invalid text pointer"), gone.getMessage());
                c.free();
                assertThrows(SQLException.class, c::length);
            }
            // Rolls back the delete; the next test drops and recreates the table anyway.
            con.rollback();
        }
    }
}
