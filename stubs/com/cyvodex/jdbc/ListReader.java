package com.cyvodex.jdbc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in reader for the lists that ListWriter encodes: decodes them back into Java values.
 */
public class ListReader {

    /** The elements of one list; a nested list stays as its encoded bytes. */
    public static List<Object> read(byte[] list) {
        ByteBuffer in = ByteBuffer.wrap(list);
        List<Object> elements = new ArrayList<>();
        while (in.hasRemaining()) {
            byte tag = in.get();
            switch (tag) {
                case ListWriter.NULL: elements.add(null); break;
                case ListWriter.STRING: elements.add(new String(bytes(in), StandardCharsets.UTF_8)); break;
                case ListWriter.INT: elements.add(in.getInt()); break;
                case ListWriter.LONG: elements.add(in.getLong()); break;
                case ListWriter.SHORT: elements.add(in.getShort()); break;
                case ListWriter.BYTE: elements.add(in.get()); break;
                case ListWriter.BOOLEAN: elements.add(in.get() != 0); break;
                case ListWriter.DOUBLE: elements.add(in.getDouble()); break;
                case ListWriter.FLOAT: elements.add(in.getFloat()); break;
                case ListWriter.LIST: elements.add(bytes(in)); break;
                case ListWriter.DATE: elements.add(new Date(in.getLong())); break;
                case ListWriter.TIMESTAMP:
                    Timestamp timestamp = new Timestamp(in.getLong());
                    timestamp.setNanos(in.getInt());
                    elements.add(timestamp);
                    break;
                case ListWriter.UUID_TAG: elements.add(new UUID(in.getLong(), in.getLong())); break;
                case ListWriter.H_DATE: elements.add(java.sql.Date.valueOf(ListWriter.H_EPOCH.plusDays(in.getInt()))); break;
                case ListWriter.H_TIME: elements.add(Time.valueOf(LocalTime.ofSecondOfDay(in.getInt()))); break;
                default: throw new IllegalArgumentException("Not a list: element tag " + tag);
            }
        }
        return elements;
    }

    /** The elements of a list, with nested lists decoded as lists too. */
    public static List<Object> decode(byte[] list) {
        List<Object> elements = read(list);
        elements.replaceAll(e -> e instanceof byte[] ? decode((byte[]) e) : e);
        return elements;
    }

    /** A list as text in the $lb(...) form, strings quoted and nulls left empty. */
    public static String toText(byte[] list) {
        StringBuilder text = new StringBuilder("$lb(");
        String separator = "";
        for (Object e : read(list)) {
            text.append(separator).append(e instanceof byte[] ? toText((byte[]) e)
                    : e instanceof String ? "\"" + e + "\"" : e == null ? "" : e);
            separator = ",";
        }
        return text.append(")").toString();
    }

    private static byte[] bytes(ByteBuffer in) {
        byte[] bytes = new byte[in.getInt()];
        in.get(bytes);
        return bytes;
    }
}
