/*
 * Wraps an array of already-typed Java values, matched by position to a RecordSchema, and reads
 * them back as typed values. get(index) looks up the field's type code in the schema and passes
 * the slot to a typed getter, which casts the stored object or converts it from a nearby type.
 * Embedded and nested records are stored as their own Object arrays and wrapped in a new
 * ArrayRecord with the schema that belongs to them. The array and the schema are shared by
 * reference and never copied.
 */
package com.cyvodex.persister;

import com.cyvodex.persister.schemas.EmbeddedSchema;
import com.cyvodex.persister.schemas.LogicalSchema;
import com.cyvodex.persister.schemas.RecordField;
import com.cyvodex.persister.schemas.RecordSchema;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ArrayRecord implements Record {
    /**
     * Slot i belongs to schema field i, and the array may be shorter than the schema's field list.
     */
    Object[] data;
    RecordSchema schema;
    
    public ArrayRecord(Object[] data, RecordSchema schema) {
        this.data = data;
        this.schema = schema;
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
        // Slots past the end of the array and null slots return null before any schema lookup, so
        // typed getters reached through get() never unbox a null. Called directly, getters that
        // return primitives throw NullPointerException on a null slot.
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
                 // The logical type comes from the field's own schema. UUID and IRIS POSIX
                 // timestamp values are converted, and any other logical type is returned as
                 // stored.
                 switch (field.schema.getLogicalType()) {
                     case LogicalSchema.LOGICAL_TYPE_UUID:
                         return getUUID(index);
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
             case SQL_TIMESTAMP:
             case UTIL_DATE:
                 return getDate(index);
             // STRING and any type code without its own case return the stored object unchanged.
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
        // Resolves the name through the schema and does an unchecked cast, so a wrong T only fails
        // with ClassCastException where the caller assigns the result.
        int index = fieldIndex(s);
        return (T) data[index];
    }

    @Override
    public BigDecimal getDecimal(int index) {
        return (BigDecimal) data[index];
    }

    @Override
    public boolean getBoolean(int index) {
        return (Boolean) data[index];
    }

    @Override

    public void setBoolean(Object o, boolean b) {

    }

    @Override
    public byte getByte(int index) {
        // Integer and Short values narrow to their low 8 bits, so Integer 300 gives 44. Strings
        // are range-checked, so "300" throws NumberFormatException. Any other type goes through
        // toString, so Long 5 gives 5 and Double 5.0 ("5.0") throws.
        if (data[index] instanceof Integer) {
            return ((Integer) data[index]).byteValue();
        }
        else if (data[index] instanceof Short) {
            return ((Short) data[index]).byteValue();
        }
        else if (data[index] instanceof String) {
            return Byte.parseByte((String) data[index]);
        }
        return Byte.parseByte(data[index].toString());
    }

    @Override
    public void setByte(Object o, byte b) {

    }

    @Override
    public char getChar(int index) {
        // The slot must hold a String. Only its first character is kept, and an empty string gives
        // '\0'.
        String s = (String) data[index];
        return s.length()==0 ? '\0' : s.charAt(0);
    }

    @Override
    public void setChar(Object o, char c) {

    }

    @Override
    public Date getDate(int i) {
        return null;
    }

    @Override
    public double getDouble(int index) {
        // Doubles are unboxed and Floats are widened, so 1.1f becomes 1.100000023841858. Any other
        // type rethrows the ClassCastException.
        try {
            return (Double) data[index];
        }
        catch(ClassCastException ce) {
            if (data[index] instanceof Float) {
                return Double.valueOf((Float) data[index]);
            }
            throw ce;
        }
    }

    @Override
    public void setDouble(Object o, double v) {

    }

    @Override
    public ArrayRecord getEmbedded(int index) {
        // The slot must hold an Object[] and the field's schema must be an EmbeddedSchema. The
        // nested record reads the same array object, so changes to it show through both records.
        if (data[index] != null) {
            return new ArrayRecord((Object[]) data[index],
                    ((EmbeddedSchema)schema.getField(index).schema).getReferencedSchema());
        }
        else {
            return null;
        }
    }

    @Override
    public float getFloat(int index) {
        return (Float) data[index];
    }

    @Override
    public void setFloat(Object o, float v) {

    }

    @Override
    public int getInt(int index) {
         // Only Integer passes the cast. Other Numbers are parsed from toString, so Long 7 gives 7
         // while Double 7.0 ("7.0") throws NumberFormatException.
         if (data[index] instanceof Number) {
             try {
                 return (Integer) data[index];
             } catch (ClassCastException c) {
                 return data[index] == null ? 0 : Integer.parseInt(data[index].toString());
             }
         }
        // Non-numbers such as Strings are parsed as decimal text, and a null slot gives 0.
        return data[index] == null ? 0 :
                Integer.parseInt(data[index].toString());
    }

    @Override
    public void setInt(Object o, int v) {

    }

    @Override
    public <K, V> Map<K, V> getJavaMap(int i) {
        return (Map) data[i];
    }

    @Override
    public <T> List<T> getList(int index) {
        if (data[index] == null) {
            return null;
        }
        // Lists are returned as they are. Object arrays are wrapped by Arrays.asList, a fixed-size
        // view whose set calls write into the stored array.
        if (data[index] instanceof List) {
            return (List) data[index];
        }
        else if (data[index].getClass().isArray()) {
            return (List) Arrays.asList((Object[]) data[index]);
        }
        else {
            try {
                return (List<T>) data[index];
            } catch(ClassCastException cce) {
                throw new PersisterException(cce);
            }
        }

    }

    @Override
    public long getLong(int index) {
        // Any Number goes through longValue, so Double 2.9 gives 2. Strings are parsed. Anything
        // else must already be a Long.
        if (data[index] instanceof Number) {
            return ((Number) data[index]).longValue();
        }
        if (data[index] instanceof String) {
            return Long.parseLong((String) data[index]);
        } else {
            return (Long) data[index];
        }
    }

    @Override
    public void setLong(Object o, long l) {

    }

    @Override
    public <K, V> Map<K, V> getMap(int index) {
        return (Map) data[index];
    }

    @Override
    public <E> Set<E> getSet(int index) {
        return (Set) data[index];
    }


    @Override
    public Record getRecord(int i, RecordSchema recordSchema) {
        // Works like getEmbedded, but the caller supplies the nested schema and the slot must hold
        // an Object[].
        return  data[i] != null ? new ArrayRecord((Object[]) data[i],recordSchema) : null;

    }

    @Override
    public Short getShort(int index) {
        return (Short) data[index];
    }

    @Override
    public void setShort(Object o, Short s) {

    }

    @Override
    public String getString(int index) {
        return (String) data[index];
    }

    @Override
    public Timestamp getTimestamp(int index) {
        // Timestamps pass through and Instants are converted. Other values are parsed from
        // toString, which must read "yyyy-[m]m-[d]d hh:mm:ss[.f...]".
        if (data[index] == null) {
            return null;
        }
        if (data[index] instanceof Timestamp) {
            return (Timestamp) data[index];
        }
        if (data[index] instanceof Instant) {
            return Timestamp.from((Instant) data[index]);
        }
        return Timestamp.valueOf(data[index].toString());
    }

    @Override
    public UUID getUUID(int index) {
        if (data[index] == null) {
            return null;
        }
        // Other values must print as the hyphenated UUID form, for example
        // 123e4567-e89b-12d3-a456-426614174000.
        if (data[index] instanceof UUID) {
            return (UUID) data[index];
        }
        return UUID.fromString(data[index].toString());
    }

    @Override
    public boolean isNullAt(int i) {
        return data[i] == null;
    }

    @Override
    public int length() {

        // Counts the schema's fields, not the array slots, so it can be larger than data.length.
        return schema.getFields().length;
    }

    @Override
    public int size() {
        return length();
    }
}
