/*
 * Holds one column value at a time and moves it between JDBC result sets and prepared statements,
 * a text buffer, and a binary data stream. createForType picks the subclass for a DBDataType, and
 * each subclass keeps a single mutable field that its reads overwrite and its writes emit. The
 * JDBC and text writes return a size figure: either a fixed number per type or the string or
 * byte-array length. The binary stream carries no type tag, so it must be decoded with the same
 * subclass that wrote it.
 */
package com.callazo.green.core.database.replicate;

import com.callazo.green.core.database.DBDataType;
import com.callazo.green.core.database.JdbcBridge;
import com.callazo.green.core.database.JdbcUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class ColumnData {
    /**
     * Returns null for any DBDataType without a case here, so callers must check before using the
     * result; BLOB and BINARY both map to Blob.
     */
    public static ColumnData createForType(DBDataType dataType) {
        switch (dataType) {
            case LONG:
                return new Long();
            case INTEGER:
                return new Integer();
            case SHORT:
                return new Short();
            case STRING:
                return new String();
            case LONGSTRING:
                return new LongString();
            case TIMESTAMP:
                return new Timestamp();
            case BLOB:
                return new Blob();
            case BINARY:
                return new Blob();
            case BOOLEAN:
                return new Boolean();
            default:
                return null;
        }
    }

    public abstract void read(JdbcBridge jdbcBridge, ResultSet rs, int colNumber) throws SQLException;
    /**
     * Binds the value as parameter colNumber and returns a size figure for it, not the next
     * parameter index.
     */
    public abstract int write(JdbcBridge jdbcBridge, PreparedStatement ps, int colNumber) throws SQLException;
    public abstract int write(StringBuffer buff);

    /**
     * Must consume exactly the bytes that the same subclass's write(DataOutputStream) produced,
     * otherwise every later value in the stream is misaligned.
     */
    public abstract void read(DataInputStream dis) throws IOException;
    public abstract void write(DataOutputStream dos) throws IOException;

    public final static class Long extends ColumnData {
        private long x;

        public void read(JdbcBridge jdbcBridge, ResultSet rs, int colNumber) throws SQLException {
            // JDBC getLong yields 0 for SQL NULL, so a null column and a stored 0 read the same.
            x = rs.getLong(colNumber);
        }

        public int write(JdbcBridge jdbcBridge, PreparedStatement ps, int colNumber) throws SQLException {
            ps.setLong(colNumber,x);
            // The size figure is a fixed 20 whatever the digits, so a value of 7 still returns 20.
            return 20;
        }

        public int write(StringBuffer buff) {
            buff.append(x);
            return 20;
        }

        public void read(DataInputStream dis) throws IOException {
            x = dis.readLong();
        }

        public void write(DataOutputStream dos) throws IOException {
            dos.writeLong(x);
        }

        public long getValue() {
            return x;
        }

        public void setValue(long value) {
            this.x = value;
        }
    }

    public final static class Integer extends ColumnData {
        private int x;

        public void read(JdbcBridge jdbcBridge, ResultSet rs, int colNumber) throws SQLException {
            // As with Long, SQL NULL reads as 0; the size figure is a fixed 4.
            x = rs.getInt(colNumber);
        }

        public int write(JdbcBridge jdbcBridge, PreparedStatement ps, int colNumber) throws SQLException {
            ps.setInt(colNumber,x);
            return 4;
        }

        public int write(StringBuffer buff) {
            buff.append(x);
            return 4;
        }

        public final void read(DataInputStream dis) throws IOException {
            x = dis.readInt();
        }

        public final void write(DataOutputStream dos) throws IOException {
            dos.writeInt(x);
        }

        public int getValue() {
            return x;
        }

        public void setValue(int value) {
            this.x = value;
        }
    }

    /**
     * Short has no getter or setter, so its value only changes through the two read methods.
     */
    public final static class Short extends ColumnData {
        private short x;

        public void read(JdbcBridge jdbcBridge, ResultSet rs, int colNumber) throws SQLException {
            x = rs.getShort(colNumber);
        }

        public int write(JdbcBridge jdbcBridge, PreparedStatement ps, int colNumber) throws SQLException {
            ps.setShort(colNumber,x);
            return 2;
        }

        public int write(StringBuffer buff) {
            buff.append(x);
            return 2;
        }

        public final void read(DataInputStream dis) throws IOException {
            x = dis.readShort();
        }

        public final void write(DataOutputStream dos) throws IOException {
            dos.writeShort(x);
        }
    }

    /**
     * Left non-final with a protected field so LongString can reuse the buffer and binary forms
     * and replace only the JDBC pair.
     */
    public static class String extends ColumnData {
        protected java.lang.String x;

        @Override
        public void read(JdbcBridge jdbcBridge, ResultSet rs, int colNumber) throws SQLException {
            x = rs.getString(colNumber);
            // SQL NULL becomes the empty string so the length-returning writes get a non-null
            // value; the binary read and setValue can still leave null.
            if (x == null) x = "";
        }

        @Override
        public int write(JdbcBridge jdbcBridge, PreparedStatement ps, int colNumber) throws SQLException {
            ps.setString(colNumber, x);
            // The size figure is the character count, so "abc" gives 3.
            return x.length();
        }

        @Override
        public int write(StringBuffer buff) {
            buff.append(x);
            return x.length();
        }

        public final void read(DataInputStream dis) throws IOException {
            // Layout: a boolean null flag, then the value in modified UTF-8 only when the flag is
            // false, so null survives a round trip.
            boolean isNull = dis.readBoolean();
            x = isNull ? null : dis.readUTF();
        }

        public final void write(DataOutputStream dos) throws IOException {
            boolean isNull = x == null;
            dos.writeBoolean(isNull);
            if (!isNull) {
                // writeUTF throws UTFDataFormatException if the encoded form exceeds 65535 bytes.
                dos.writeUTF(x);
            }
        }

        public final java.lang.String getValue() {
            return x;
        }

        public final void setValue(java.lang.String newValue) {
            this.x = newValue;
        }
    }

    /**
     * Routes JDBC reads and binds through JdbcBridge's long-string methods and keeps the same
     * empty-string rule for SQL NULL; the buffer and binary forms come from String.
     */
    public final static class LongString extends String {
        @Override
        public void read(JdbcBridge jdbcBridge, ResultSet rs, int colNumber) throws SQLException {
            x = jdbcBridge.getLongString(rs, colNumber);
            if(x==null) x="";
        }

        @Override
        public int write(JdbcBridge jdbcBridge, PreparedStatement ps, int colNumber) throws SQLException {
            jdbcBridge.setLongString(ps, colNumber, x);
            return x.length();
        }
    }

    public final static class Timestamp extends ColumnData {
        private java.sql.Timestamp x;

        public void read(JdbcBridge jdbcBridge, ResultSet rs, int colNumber) throws SQLException {
            // Unlike the string and binary types, SQL NULL stays null here, since getTimestamp
            // returns null for it.
            x = rs.getTimestamp(colNumber);
        }

        public int write(JdbcBridge jdbcBridge, PreparedStatement ps, int colNumber) throws SQLException {
            ps.setTimestamp(colNumber, x);
            return 20;
        }

        public int write(StringBuffer buff) {
            buff.append(JdbcUtils.toTSEscapeFormat(x));
            return 20;
        }

        public final void read(DataInputStream dis) throws IOException {
            // Layout: one long of milliseconds since the epoch, as written by getTime below; the
            // Timestamp is rebuilt from that count.
            x = new java.sql.Timestamp(dis.readLong());
        }

        public final void write(DataOutputStream dos) throws IOException {
            dos.writeLong(x.getTime());
        }

    }

    public final static class Blob extends ColumnData {
        private byte[] x;

        public void read(JdbcBridge jdbcBridge, ResultSet rs, int colNumber) throws SQLException {
            // SQL NULL becomes an empty array, as for strings.
            x = rs.getBytes(colNumber);
            if (x == null) x = new byte[0];
        }

        public int write(JdbcBridge jdbcBridge, PreparedStatement ps, int colNumber) throws SQLException {
            // Binds through a stream over the whole array with its exact length; the size figure
            // is the byte count.
            ps.setBinaryStream(colNumber, new ByteArrayInputStream(x), x.length);
            return x.length;
        }

        public int write(StringBuffer buff) {
            throw new UnsupportedOperationException("Writing binary data to buffer not supported");
        }

        public final void read(DataInputStream dis) throws IOException {
            // Layout: an int length, then that many bytes, so a 3-byte value takes 4 + 3 = 7
            // bytes; readFully throws EOFException if the stream ends early.
            int size = dis.readInt();
            x = new byte[size];
            dis.readFully(x);
        }

        public final void write(DataOutputStream dos) throws IOException {
            dos.writeInt(x.length);
            dos.write(x);
        }

    }

    public final static class Boolean extends ColumnData {
        private boolean x;

        // stored in the database as the string "1" (true) or "0" (false)
        public void read(JdbcBridge jdbcBridge, ResultSet rs, int colNumber) throws SQLException {
            // Any value other than "1" reads as false, including SQL NULL.
            x = "1".equals(rs.getString(colNumber));
        }

        public int write(JdbcBridge jdbcBridge, PreparedStatement ps, int colNumber) throws SQLException {
            // Mirrors the read above so a written value reads back unchanged; the size figure is
            // 1.
            ps.setString(colNumber, x? "1" : "0");
            return 1;
        }

        public int write(StringBuffer buff) {
            buff.append(x? "1" : "0");
            return 1;
        }

        public void read(DataInputStream dis) throws IOException {
            // The binary form is a single boolean byte, not the "1"/"0" string used for the
            // database.
            x = dis.readBoolean();
        }

        public void write(DataOutputStream dos) throws IOException {
            dos.writeBoolean(x);
        }
    }
}
