package com.cyvodex.jdbc;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

/**
 * Stand-in for the IRIS client's list writer. It writes a list of typed elements in an encoding
 * of this project's own: one tag byte per element followed by its payload (see ListReader).
 */
public class ListWriter {
    static final byte NULL = 0, STRING = 1, INT = 2, LONG = 3, SHORT = 4, BYTE = 5, BOOLEAN = 6,
            DOUBLE = 7, FLOAT = 8, LIST = 9, DATE = 10, TIMESTAMP = 11, UUID_TAG = 12, H_DATE = 13, H_TIME = 14;
    /** Day 0 of the $H date count. */
    static final LocalDate H_EPOCH = LocalDate.of(1840, 12, 31);

    private byte[] data;
    private int length;

    public ListWriter() {
        this(64, null);
    }

    public ListWriter(int initialSize, String locale) {
        data = new byte[Math.max(initialSize, 16)];
    }

    public byte[] getData() {
        return Arrays.copyOf(data, length);
    }

    public int getLength() {
        return length;
    }

    public void clearList() {
        length = 0;
    }

    public void setList(byte[] list) {
        length = 0;
        put(list, list.length);
    }

    public void setNull() {
        tag(NULL);
    }

    public void set(String value) throws SQLException {
        if (value == null) {
            setNull();
            return;
        }
        byte[] text = value.getBytes(StandardCharsets.UTF_8);
        tag(STRING).putInt(text.length).put(text, text.length);
    }

    public void set(int value) throws SQLException {
        tag(INT).putInt(value);
    }

    public void set(long value) throws SQLException {
        tag(LONG).putLong(value);
    }

    public void set(Short value) throws SQLException {
        tag(SHORT).put(new byte[]{(byte) (value >> 8), (byte) (short) value}, 2);
    }

    public void set(Byte value) throws SQLException {
        tag(BYTE).put(new byte[]{value}, 1);
    }

    public void set(Boolean value) throws SQLException {
        tag(BOOLEAN).put(new byte[]{(byte) (value ? 1 : 0)}, 1);
    }

    public void set(Double value) throws SQLException {
        tag(DOUBLE).putLong(Double.doubleToLongBits(value));
    }

    public void set(Float value) throws SQLException {
        tag(FLOAT).putInt(Float.floatToIntBits(value));
    }

    public void set(Date value) throws SQLException {
        tag(DATE).putLong(value.getTime());
    }

    public void set(Timestamp value) throws SQLException {
        tag(TIMESTAMP).putLong(value.getTime()).putInt(value.getNanos());
    }

    public void set(UUID value) throws SQLException {
        tag(UUID_TAG).putLong(value.getMostSignificantBits()).putLong(value.getLeastSignificantBits());
    }

    /** A date as its $H day count. */
    public void setH(java.sql.Date value) throws SQLException {
        tag(H_DATE).putInt((int) ChronoUnit.DAYS.between(H_EPOCH, value.toLocalDate()));
    }

    /** A time as its $H second of the day. */
    public void setH(Time value) throws SQLException {
        tag(H_TIME).putInt(value.toLocalTime().toSecondOfDay());
    }

    /** Nests a copy of the other list as one element. */
    public void set(ListWriter list) {
        tag(LIST).putInt(list.length).put(list.data, list.length);
    }

    /** Adds the other list's elements to this one. */
    void appendList(ListWriter list) {
        put(list.data, list.length);
    }

    private ListWriter tag(byte tag) {
        return put(new byte[]{tag}, 1);
    }

    private ListWriter putInt(int value) {
        return put(new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value}, 4);
    }

    private ListWriter putLong(long value) {
        return putInt((int) (value >> 32)).putInt((int) value);
    }

    private ListWriter put(byte[] bytes, int count) {
        if (length + count > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, length + count));
        }
        System.arraycopy(bytes, 0, data, length, count);
        length += count;
        return this;
    }
}
