/*
 * Exposes any Java object through the Record interface by position. The RecordSchema maps each
 * index to a field name and a type code, and reflection reads that field from the wrapped object.
 * The field table is built once, at construction, from the object's runtime class, inherited
 * fields included, and is keyed by name. get picks a typed getter from the schema's type code.
 * Each getter converts the raw value into its result type, parsing its text where needed. Embedded
 * and record fields are wrapped in new PojoRecords that use the nested schema.
 */
package com.cyvodex.persister;

import com.cyvodex.persister.schemas.EmbeddedSchema;
import com.cyvodex.persister.schemas.LogicalSchema;
import com.cyvodex.persister.schemas.RecordField;
import com.cyvodex.persister.schemas.RecordSchema;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PojoRecord implements Record {

    private final Object data;
    private final RecordSchema schema;
    private final ClassInfo classInfo;

    /**
     * data must not be null, because its runtime class is read immediately. Every field name in
     * the schema must match a Java field of that class, or reading it throws PersisterException.
     */
    public PojoRecord(Object data, RecordSchema schema) {
        this.data = data;
        this.schema = schema;
        this.classInfo = createClassInfo(data.getClass());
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
    /**
     * Dispatches on the schema's type code for position idx, not on the Java type of the value.
     * Any code not listed falls through to the raw field value.
     */
    @Override
    public Object get(int idx) {
        TypeCode tc = schema.getField(idx).getTypeCode();
        switch (tc) {
            case STRING:
                return this.getString(idx);
            case INT:
            case INTEGER_OBJECT:
            case ENUM:
                return this.getInt(idx);
            case LONG:
            case LONG_OBJECT:
                return this.getLong(idx);
            case DOUBLE:
            case DOUBLE_OBJECT:
                return this.getDouble(idx);
            case BOOLEAN:
            case BOOLEAN_OBJECT:
                return this.getBoolean(idx);
            case FLOAT:
            case FLOAT_OBJECT:
                return this.getFloat(idx);
            case SHORT:
            case SHORT_OBJECT:
                return this.getShort(idx);
            case BYTE:
            case BYTE_OBJECT:
                return this.getByte(idx);
            case CHAR:
            case CHARACTER_OBJECT:
                return this.getChar(idx);
            case LOGICAL:
                // For logical fields, the logical type name chooses the conversion, and an
                // unrecognised name falls back to the value's text.
                String name = schema.getField(idx).schema.getLogicalType();
                switch (name) {
                    case LogicalSchema.LOGICAL_TYPE_DATE:
                        return this.getDate(idx);
                    case LogicalSchema.LOGICAL_TYPE_TIMESTAMP_MILLIS:
                    case LogicalSchema.LOGICAL_TYPE_TIMESTAMP_MICROS:
                    case LogicalSchema.LOGICAL_TYPE_TIMESTAMP_IRIS_POSIX:
                        return this.getTimestamp(idx);
                    case LogicalSchema.LOGICAL_TYPE_UUID:
                        return this.getUUID(idx);
                    default:
                        return this.getString(idx);
                }
            case SQL_DATE:
                return this.getDate(idx);
            case SQL_TIMESTAMP:
                return this.getTimestamp(idx);
            case SQL_TIME:
            case UTIL_DATE:
                // These values are not java.sql.Date, so they are returned as they are.
                return this.classInfo.getFieldValue(idx);
            case BIG_DECIMAL:
                return this.getDecimal(idx);
            case LIST:
                return this.getList(idx);
            case SET:
                return this.getSet(idx);
            case MAP:
                return this.getMap(idx);
            case EMBEDDED:
                return this.getEmbedded(idx);
            default:
                return this.classInfo.getFieldValue(idx);
        }
    }

    @Override
    public void set(Object o, Object o1) { }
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
    /**
     * Looks up the index by name, then reads the value by the field name itself, returning it
     * unconverted through an unchecked cast.
     */
    @Override
    public <T> T getAs(String field) {
        int fIdx = this.fieldIndex(field);
        schema.getField(fIdx);
        return (T)classInfo.getFieldValue(field);
    }

    /**
     * A plain cast: the field must hold a BigDecimal or null, otherwise ClassCastException is
     * thrown.
     */
    @Override
    public BigDecimal getDecimal(int idx) {
        return (BigDecimal) classInfo.getFieldValue(idx);
    }

    /**
     * null gives false. Other non-Boolean values are parsed from their text, where only "true" in
     * any letter case gives true: "TRUE" gives true and "yes" gives false.
     */
    @Override
    public boolean getBoolean(int idx) {
        Object obj = classInfo.getFieldValue(idx);
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        } else {
            return obj == null ? false : Boolean.valueOf(obj.toString());
        }
    }

    @Override
    public void setBoolean(Object o, boolean b) {

    }

    /**
     * Integer and Short are narrowed, keeping the low eight bits, so Integer 300 gives 44. Any
     * other value is parsed from its text, so Long 5 gives "5" and then 5.
     */
    @Override
    public byte getByte(int idx) {
        Object obj = classInfo.getFieldValue(idx);
        if (obj instanceof Integer) {
            return ((Integer)obj).byteValue();
        } else if (obj instanceof Short) {
            return ((Short)obj).byteValue();
        } else if (obj instanceof String) {
            return Byte.parseByte((String) obj);
        } else {
            return Byte.parseByte(obj.toString());
        }
    }
    @Override
    public void setByte(Object o, byte b) {

    }

    /**
     * A non-Character value gives the first character of its text, so "abc" gives 'a', and an
     * empty string gives char 0.
     */
    @Override
    public char getChar(int idx) {
        Object obj = classInfo.getFieldValue(idx);
        if (obj instanceof Character) {
            return (Character)obj;
        } else {
            String s = obj.toString();
            return s.length() == 0 ? (char)0 : s.charAt(0);
        }
    }
    @Override
    public void setChar(Object o, char c) {

    }
    /**
     * The field must hold a java.sql.Date or null, otherwise the cast throws ClassCastException.
     */
    @Override
    public Date getDate(int idx) {
        return (Date) classInfo.getFieldValue(idx);
    }

    @Override
    public double getDouble(int idx) {
        Object obj = classInfo.getFieldValue(idx);
        if (obj instanceof Number) {
            return ((Number)obj).doubleValue();
        } else {
            return obj == null ? 0 : Double.parseDouble(obj.toString());
        }
    }
    @Override
    public void setDouble(Object o, double v) {

    }


    /**
     * The field's schema must be an EmbeddedSchema, whose referenced schema describes the nested
     * object. Each call builds a new wrapper and scans the nested class's fields again.
     */
    @Override
    public PojoRecord getEmbedded(int idx) {
        Object obj = classInfo.getFieldValue(idx);
        if (obj != null) {
            return new PojoRecord(obj, ((EmbeddedSchema) schema.getField(idx).schema).getReferencedSchema());
        } else return null;
    }
    @Override
    public float getFloat(int idx) {
        Object obj = classInfo.getFieldValue(idx);
        if (obj instanceof Number) {
            return ((Number)obj).floatValue();
        } else {
            return obj == null ? 0 : Float.parseFloat(obj.toString());
        }
    }

    @Override
    public void setFloat(Object o, float v) {

    }

    /**
     * Casting an Object to int succeeds only for Integer. Other Numbers, such as Long 7, throw
     * ClassCastException, and the catch then parses their text "7" into 7.
     */
    @Override
    public int getInt(int idx) {
        Object obj = classInfo.getFieldValue(idx);
        if (obj instanceof Number) {
            try {
                return (int) obj;
            } catch (ClassCastException c) {
                return obj == null ? 0 : Integer.parseInt(obj.toString());
            }
        } else {
            return obj == null ? 0 : Integer.parseInt(obj.toString());
        }
    }

    @Override
    public void setInt(Object o, int v) {

    }

    @Override
    public <K, V> Map<K, V> getJavaMap(int i) {
        return (Map<K,V>) classInfo.getFieldValue(i);
    }

    /**
     * null stays null and a List is returned as is. An object array is wrapped by Arrays.asList as
     * a fixed-size view that writes through to the array. Any other value fails the List cast,
     * which is rethrown as PersisterException.
     */
    @Override
    public <T> List<T> getList(int idx) {
        Object obj = classInfo.getFieldValue(idx);
        if (obj == null) {
            return null;
        }

        if (obj instanceof List) {
            return (List<T>) obj;
        } else if (obj.getClass().isArray()) {
            return Arrays.asList((T[]) obj);
        }

        try {
            return (List<T>) obj;
        } catch (ClassCastException cce) {
            throw new PersisterException(cce);
        }
    }


    /**
     * Numbers are narrowed or widened by longValue, null gives 0, and other values are parsed from
     * their text, for example "42".
     */
    @Override
    public long getLong(int idx) {
        Object obj = classInfo.getFieldValue(idx);
        if (obj instanceof Number) {
            return ((Number)obj).longValue();
        } else {
            return obj == null ? 0 : Long.parseLong(obj.toString());
        }
    }

    @Override
    public void setLong(Object o, long l) {

    }

    @Override
    public <K, V> Map<K, V> getMap(int idx) {
        return (Map<K,V>) classInfo.getFieldValue(idx);
    }



    @Override
    public <E> Set<E> getSet(int idx) {
        return null;
    }


    /**
     * Unlike getEmbedded, the caller supplies the schema for the nested object.
     */
    @Override
    public Record getRecord(int idx, RecordSchema schema) {
        Object obj = classInfo.getFieldValue(idx);
        return  obj != null ? new PojoRecord(classInfo.getFieldValue(idx), schema) : null;
    }

    /**
     * Returns a boxed Short in which null becomes 0, not null. Narrowing keeps the low 16 bits, so
     * Integer 70000 gives 4464.
     */
    @Override
    public Short getShort(int idx) {
        Object obj = classInfo.getFieldValue(idx);
        if (obj instanceof Number) {
            return ((Number)obj).shortValue();
        } else {
            return obj == null ? 0 : Short.parseShort(obj.toString());
        }
    }

    @Override
    public void setShort(Object o, Short aShort) {

    }

    @Override
    public String getString(int idx) {
        Object obj = classInfo.getFieldValue(idx);
        if (obj instanceof String) {
            return (String) obj;
        } else {
            return obj == null ? null : obj.toString();
        }
    }

    /**
     * Instants are converted directly. Any other value's text must follow the JDBC form
     * yyyy-[m]m-[d]d hh:mm:ss[.f...], or Timestamp.valueOf throws IllegalArgumentException.
     */
    @Override
    public Timestamp getTimestamp(int idx) {
        Object obj = classInfo.getFieldValue(idx);
        if (obj == null) {
            return null;
        }
        if (obj instanceof Timestamp) {
            return (Timestamp) obj;
        }
        if (obj instanceof Instant) {
            return Timestamp.from((Instant) obj);
        }
        return Timestamp.valueOf(obj.toString());
    }

    /**
     * Non-UUID values are parsed from their text, and UUID.fromString throws
     * IllegalArgumentException when the text is not in UUID form.
     */
    @Override
    public UUID getUUID(int idx) {
        Object obj = classInfo.getFieldValue(idx);
        if (obj == null) {
            return null;
        }

        if (obj instanceof UUID) {
            return (UUID) obj;
        }

        return UUID.fromString(obj.toString());
    }

    /**
     * A schema field with no matching Java field throws PersisterException rather than counting as
     * null.
     */
    @Override
    public boolean isNullAt(int idx) {
        return classInfo.getFieldValue(idx) == null;
    }

    /**
     * Counts the schema's fields, not the Java class's fields, so it matches the index range that
     * get accepts.
     */
    @Override
    public int length() {
        return schema.getFields().length;
    }

    @Override
    public int size() {
        return length();
    }

    /**
     * Walks up the superclasses until Object. A superclass field is kept only when no field
     * already collected has the same name. Without that check, ClassInfo would store both under
     * one name, and the superclass field, put later, would replace the subclass field.
     */
    private static List<Field> getAllFields(Class cls) {
        List<Field> allFields = new ArrayList<Field>();
        allFields.addAll(Arrays.asList(cls.getDeclaredFields()));
        Class<?> superClass = cls.getSuperclass();
        if (superClass != null && superClass != Object.class) {
            List<Field> superFields = getAllFields(superClass);
            for (Field sf : superFields) {
                // skip super fields hidden by subclasses
                boolean hides = false;
                for (Field f : allFields) {
                    if (sf.getName().equals(f.getName())) {
                        hides = true;
                        break;
                    }
                }
                if (! hides) {
                    allFields.add(sf);
                }
            }
        }
        List<Field> projectableFields = new ArrayList<Field>();
        for (Field field : allFields) {
            // Static fields, and synthetic fields such as an inner class's hidden reference to its
            // outer instance, are not part of an object's state and are dropped.
            if (! Modifier.isStatic(field.getModifiers())) {
                if (! field.isSynthetic()) {
                    // Makes private fields readable. For classes in modules not opened to this
                    // code, setAccessible throws instead.
                    field.setAccessible(true);
                    projectableFields.add(field);
                }
            }
        }
        return projectableFields;
    }


    private ClassInfo createClassInfo(Class cls) {
        Field [] persistentFields = getAllFields(cls).toArray(new Field[0]);
        return new ClassInfo(cls.getName(), persistentFields);
    }

    /**
     * A non-static inner class, so it reads the enclosing record's data and schema. It maps each
     * field name to its Field once, so later reads need no reflection lookup by name.
     */
    private final class ClassInfo{
        private final String className;
        private final Map<String, Field> fields;
        private ClassInfo(String className, Field[] fields) {
            this.className = className;
            this.fields = new HashMap<>();
            for (int idx = 0; idx < fields.length; ++idx) {
                this.fields.put(fields[idx].getName(), fields[idx]);
            }
        }

        /**
         * Reads the named field from the wrapped object. An IllegalAccessException becomes
         * PersisterException with the field name, and an unknown name fails in getField.
         */
        Object getFieldValue(String fieldName) {
            Object ret = null;
            try {
                ret = getField(fieldName).get(data);
            } catch (IllegalAccessException iae) {
                throw new PersisterException(String.format(PersisterMessage.RECORD_FIELD_NOT_ACCESSIBLE, fieldName));
            }
            return ret;
        }
        /**
         * Positions are schema positions: the schema gives the field name, which is then read by
         * name, so Java declaration order plays no part.
         */
        Object getFieldValue(int fieldPosition) {
            RecordField rf = schema.getField(fieldPosition);
            return getFieldValue(rf.name);
        }

        /**
         * Unknown names throw rather than return null, so a value of null always means the field
         * exists and holds null.
         */
        Field getField(String name) {
            if (fields.containsKey(name)) {
                return fields.get(name);
            }
            throw new PersisterException("ClassInfo: Field '" + name + "' does not exist");
        }
    }
}
