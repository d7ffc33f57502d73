/*
 * Holds one line of delimited text split into String fields and parses each field on request
 * according to the RecordSchema's type code for that position. getParser turns a delimiter and a
 * schema into a function that makes a CsvRecord for each line. get(index) chooses a typed getter,
 * and each getter parses the field text with the matching JDK parser, so malformed text surfaces
 * as that parser's exception. getRecord splits a field again on commas to build a nested record.
 * csvParser builds a Jackson CSV reader with fixed settings apart from the split-based parsing.
 */
package com.cyvodex.persister;

import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvParser;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.cyvodex.persister.schemas.LogicalSchema;
import com.cyvodex.persister.schemas.RecordField;
import com.cyvodex.persister.schemas.RecordSchema;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

public class CsvRecord implements Record {
    /**
     * The array can be shorter than the schema when the split drops trailing empty fields.
     */
    String[] data;
    RecordSchema schema;
    
    public CsvRecord(String[] data, RecordSchema schema) {
        this.data = data;
        this.schema = schema;
    }

    public static Function<String, CsvRecord> getParser(String delim, RecordSchema schema) {
    	// The splitter is built once and reused for every line the returned function parses.
    	final var p = getCsvParser(delim);
    	return (csv) -> {
    		return new CsvRecord(p.apply(csv), schema);
    	};
    }

    public static Function<String, String[]> getCsvParser(String delim) {
        return (csv) -> {
            // String.split treats delim as a regex, so "|" splits between every character and must
            // be written "\\|". Trailing empty fields are dropped, so "a,b,," gives ["a","b"].
            return csv.split(delim);
        };        
    }
    @Override
    public Object[] getId() {
        return new Object[0];
    }

    @Override
    public Object apply(int i) {
        return null;
    }

    @Override
    public int fieldIndex(String s) {
        return schema.getFieldIndex(s);
    }

    @Override
    public Object get(int index) {
        // Split never produces null, so the length check is what turns dropped trailing fields
        // into null.
        if (index >= data.length || data[index] == null) {
            return null;
        }
        RecordField field = schema.getField(index);
        TypeCode typeCode = field.getTypeCode();
        switch (typeCode) {
            case BIG_DECIMAL:
                return getDecimal(index);
            case BOOLEAN:
            case BOOLEAN_OBJECT:
                return getBoolean(index);
            case BYTE:
            case BYTE_OBJECT:
                return getByte(index);
            case CHAR:
            case CHARACTER_OBJECT:
                return getChar(index);
            case DOUBLE:
            case DOUBLE_OBJECT:
                return getDouble(index);
            case EMBEDDED:
                return getEmbedded(index);
            case ENUM:
            case INT:
            case INTEGER_OBJECT:
                return getInt(index);
            case FLOAT:
            case FLOAT_OBJECT:
                return getFloat(index);
            case LIST:
                return getList(index);
            case LOGICAL:
                // Dates, UUIDs and the three timestamp logical types are parsed, and any other
                // logical type returns the raw text.
                switch (field.schema.getLogicalType()) {
                    case LogicalSchema.LOGICAL_TYPE_DATE:
                        return getDate(index);
                    case LogicalSchema.LOGICAL_TYPE_UUID:
                        return getUUID(index);
                    case LogicalSchema.LOGICAL_TYPE_TIMESTAMP_MILLIS:
                    case LogicalSchema.LOGICAL_TYPE_TIMESTAMP_MICROS:
                    case LogicalSchema.LOGICAL_TYPE_TIMESTAMP_IRIS_POSIX:
                        return getTimestamp(index);
                    default:
                        return data[index];
                }
            case LONG:
            case LONG_OBJECT:
                return getLong(index);
            case MAP:
                return getMap(index);
            case SET:
                return getSet(index);
            case SHORT:
            case SHORT_OBJECT:
                return getShort(index);
            case SQL_DATE:
            case SQL_TIME:
            case UTIL_DATE:
                return getDate(index);
            // SQL_TIMESTAMP text must read "yyyy-[m]m-[d]d hh:mm:ss[.f...]" for getTimestamp.
            case SQL_TIMESTAMP:
                return getTimestamp(index);
            case STRING:
            default:
                return data[index];

        }
    }

    @Override
    public void set(Object o, Object o1) {

    }

    @Override
    public Object[] getArray(int i) {
        return new Object[0];
    }

    @Override
    public <T> T getAnyValAs(int i) {
        return null;
    }

    @Override
    public <T> T getAs(int i) {
        return null;
    }

    @Override
    public <T> T getAs(String s) {
        int index = fieldIndex(s);
        // The raw String is returned, so any T other than String fails with ClassCastException at
        // the caller.
        return (T) data[index];
    }

    @Override
    public BigDecimal getDecimal(int index) {
        // The text keeps its scale, so "12.50" has scale 2. Empty text throws
        // NumberFormatException.
        return new BigDecimal(data[index]);
    }

    @Override
    public boolean getBoolean(int index) {
        // Only "true", in any letter case, gives true, so "1", "yes" and "" all give false.
        return Boolean.valueOf(data[index]);
    }

    @Override

    public void setBoolean(Object o, boolean b) {

    }

    @Override
    public byte getByte(int index) {
        // The value must lie between -128 and 127, so "128" throws NumberFormatException.
        return Byte.parseByte(data[index]);
    }

    @Override
    public void setByte(Object o, byte b) {

    }

    @Override
    public char getChar(int index) {
        return data[index].length()==0 ? '\0' : data[index].charAt(0);
    }

    @Override
    public void setChar(Object o, char c) {

    }

    @Override
    public Date getDate(int i) {
        // Date.valueOf needs "yyyy-[m]m-[d]d"; get() also routes SQL_TIME and UTIL_DATE here, so
        // those columns must hold text in that form.
        return Date.valueOf(data[i]);
    }

    @Override
    public double getDouble(int index) {
        // Leading and trailing whitespace is trimmed and exponent form is accepted, so " 1e3"
        // gives 1000.0. Empty text throws.
        return Double.parseDouble(data[index]);
    }

    @Override
    public void setDouble(Object o, double v) {

    }

    @Override
    public CsvRecord getEmbedded(int index) {
        return null;
    }

    @Override
    public float getFloat(int index) {
        return Float.parseFloat(data[index]);
    }

    @Override
    public void setFloat(Object o, float v) {

    }

    @Override
    public int getInt(int index) {
        // Only this getter maps empty text to 0. parseInt does not trim whitespace, so " 5" throws
        // NumberFormatException.
        return data[index].equals("") ? 0 : Integer.parseInt(data[index]);
    }

    @Override
    public void setInt(Object o, int v) {

    }

    @Override
    public <K, V> Map<K, V> getJavaMap(int i) {
        return null;
    }

    @Override
    public <T> List<T> getList(int index) {
        return null;
    }

    @Override
    public long getLong(int index) {
        // Empty or non-integer text throws NumberFormatException.
        return Long.parseLong(data[index]);
    }

    @Override
    public void setLong(Object o, long l) {

    }

    @Override
    public <K, V> Map<K, V> getMap(int index) {
        return null;
    }

    @Override
    public <E> Set<E> getSet(int index) {

        return null;
    }


    @Override
    public Record getRecord(int i, RecordSchema recordSchema) {
        // The field's text is split again on commas with the supplied schema, whatever delimiter
        // split the outer line.
        return  data[i] != null ? getParser(",",recordSchema).apply(data[i]) : null;

    }

    @Override
    public Short getShort(int index) {
        // The value must lie between -32768 and 32767.
        return (Short.parseShort(data[index]));
    }

    @Override
    public void setShort(Object o, Short s) {

    }

    @Override
    public String getString(int index) {
        // Columns past the split array, such as dropped trailing empties, read as null, as in get().
        return index < data.length ? data[index] : null;
    }

    @Override
    public Timestamp getTimestamp(int index) {
        // Millis and micros timestamp fields must also be in date-time text form, because bare
        // epoch numbers such as "1700000000" throw IllegalArgumentException.
        return Timestamp.valueOf(data[index]);
    }

    @Override
    public UUID getUUID(int index) {
        // The text must be in hyphenated UUID form.
        return UUID.fromString(data[index]);
    }

    @Override
    public boolean isNullAt(int i) {
        // Fields past the split array count as null, the same as in get() and getString.
        return i >= data.length || data[i] == null;
    }

    @Override
    public int length() {

        // Counts the schema's fields, which can exceed the number of split fields.
        return schema.getFields().length;
    }

    @Override
    public int size() {
        return length();
    }

    // sets up a Jackson CSV reader with the schema settings and reads a sample line
    public void csvParser() throws InterruptedException, IOException {
        boolean header = true;
        int skip = 0;
        boolean mapByPosition = true;
        char columnSeparator = ',';
        char escapeChar = '\\';

        CsvSchema schema = CsvSchema.emptySchema().withColumnSeparator(columnSeparator);

        // With the backslash set as escape character, a separator in a value can be written as
        // "\,".
        if (escapeChar > 0) {
            schema = schema.withEscapeChar(escapeChar);
        }

        // WRAP_AS_ARRAY presents each row as an array so it can bind to String[], and blank lines
        // are skipped.
        CsvMapper csvMapper = new CsvMapper().enable(CsvParser.Feature.WRAP_AS_ARRAY)
                .enable(CsvParser.Feature.SKIP_EMPTY_LINES)
                .enable(CsvParser.Feature.INSERT_NULLS_FOR_MISSING_COLUMNS);
        ObjectReader reader = csvMapper.readerFor(String[].class).with(schema);
        reader.readValues("a,b,c");
    }
}
