/*
 * Exposes a Java Map of field name to value as a Record addressed through a RecordSchema.
 * Positional getters look up the schema field's name and delegate to the name-based getter, which
 * reads the map entry and casts or converts it. get(int) picks that getter from the field's type
 * code, and embedded and nested records wrap a child Map with a schema so reading recurses.
 * Several getters accept any Number and narrow it, so Integer, Long or Double values still read as
 * the declared type.
 */
package com.cyvodex.persister;

import com.cyvodex.persister.schemas.EmbeddedSchema;
import com.cyvodex.persister.schemas.LogicalSchema;
import com.cyvodex.persister.schemas.RecordField;
import com.cyvodex.persister.schemas.RecordSchema;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * MapRecord implements a Record constructed from a Map.
 */
public class MapRecord implements Record {

	/**
	 * Map from schema field name to value; values must be Java objects of the declared kind, or a
	 * Number or String that the getters convert.
	 */
	Map<String, Object> data;

	RecordSchema schema;

	public MapRecord(Map<String, Object> data, RecordSchema schema) {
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
		return this.schema.getFieldIndex(s);
	}

	@Override
	public Object get(int i) {
		RecordField field = schema.getField(i);
		TypeCode typeCode = field.getTypeCode();
		// Only an absent key gives null here. A key holding null still reaches the typed getter:
		// getInt gives 0 and getString gives null, but getBoolean's unboxing cast throws
		// NullPointerException.
		if (! this.data.containsKey(field.name)) return null;
		switch (typeCode) {
			case STRING:
				return getString(field.name);
			case INT:
			case INTEGER_OBJECT:
			// ENUM values are read through getInt, so an enum stored as a name String fails
			// Integer.parseInt.
			case ENUM:
				return getInt(field.name);
			case LONG:
			case LONG_OBJECT:
				return getLong(field.name);
			case DOUBLE:
			case DOUBLE_OBJECT:
				return getDouble(field.name);
			case BOOLEAN:
			case BOOLEAN_OBJECT:
				return getBoolean(field.name);
			case FLOAT:
			case FLOAT_OBJECT:
				return getFloat(field.name);
			case SHORT:
			case SHORT_OBJECT:
				return getShort(field.name);
			case BYTE:
			case BYTE_OBJECT:
				return getByte(field.name);
			case CHAR:
			case CHARACTER_OBJECT:
				return getChar(field.name);
			case SQL_DATE:
			case SQL_TIME:
			case SQL_TIMESTAMP:
			case UTIL_DATE:
				return getDate(field.name);
			case BIG_DECIMAL:
				return getDecimal(field.name);
			case LIST:
				return getList(field.name);
			case SET:
				return getSet(field.name);
			case MAP:
				return getMap(field.name);
			case EMBEDDED:
				return getEmbedded(field.name);
			case LOGICAL:
				switch (field.schema.getLogicalType()) {
					case LogicalSchema.LOGICAL_TYPE_UUID:
						return getUUID(field.name);
					default:
						// Other logical types return the stored object unconverted.
						return data.get(field.name);
				}
			default:
				return data.get(field.name);
		}
	}

	@Override
	public <T> T getAnyValAs(int i) {
			return null;
	}

	public <T> T getAnyValAs(String s) {
		return null;
	}

	@Override
	public Object[] getArray(int i) {
		return new Object[0];
	}

	public Object[] getArray(String s) {
		return new Object[0];
	}

	@Override
	public <T> T getAs(int i) {
		return null;
	}

	@Override
	public <T> T getAs(String s) {
		// Returns the raw map value without conversion, so an Integer stays an Integer even for a
		// LONG field; the cast to T is unchecked and only fails where the caller uses the result.
		return (T) this.data.get(s);
	}

	@Override
	public boolean getBoolean(int i) {
		return getBoolean(schema.getField(i).name);
	}

	public boolean getBoolean(String s) {
		// The cast unboxes, so the value must be a Boolean; a String "true" throws
		// ClassCastException.
		return (boolean) this.data.get(s);
	}

	@Override
	public byte getByte(int i) {
		return getByte(schema.getField(i).name);
	}

	public byte getByte(String s) {
		Object value = this.data.get(s);
		// Integer and Short wrap when narrowed, so 300 gives 44; Strings, and the toString of any
		// other object, are parsed, which rejects out-of-range text such as "300".
		if (value instanceof Integer) {
			return ((Integer) value).byteValue();
		} else if (value instanceof Short) {
			return ((Short) value).byteValue();
		} else if (value instanceof String) {
			return Byte.parseByte((String) value);
		} else {
			return Byte.parseByte(value.toString());
		}
	}

	@Override
	public char getChar(int i) {
		return getChar(schema.getField(i).name);
	}

	public char getChar(String s) {
		// The value must be a String; a Character value fails the cast.
		String valueString = (String) this.data.get(s);
		return valueString.length() == 0? '\0' : valueString.charAt(0);
	}

	@Override
	public Date getDate(int i) {
		return getDate(schema.getField(i).name);
	}

	public Date getDate(String s) {
		return null;
	}

	@Override
	public BigDecimal getDecimal(int i) {
		return getDecimal(schema.getField(i).name);
	}

	public BigDecimal getDecimal(String s) {
		// The value must already be a BigDecimal; a Double from a generic deserializer fails the
		// cast.
		return (BigDecimal) this.data.get(s);
	}

	@Override
	public double getDouble(int i) {
		return getDouble(schema.getField(i).name);
	}

	public double getDouble(String s) {
		try {
			// The direct cast works only on a Double; for an Integer 3 it throws, and the catch
			// widens the value to 3.0 through Number.doubleValue, while non-numbers rethrow the
			// original exception.
			return (double) this.data.get(s);
		} catch (ClassCastException ce) {
			// try reading as any number
			Object value = this.data.get(s);
			if (value instanceof Number) {
				return ((Number) value).doubleValue();
			}
			throw ce;
		}
	}

	@Override
	public MapRecord getEmbedded(int i) {
		return getEmbedded(schema.getField(i).name);
	}

	public MapRecord getEmbedded(String s) {
		// The value must be a Map, and the nested schema is taken from the field's EmbeddedSchema;
		// a null value gives null.
		Map<String, Object> value = (Map<String, Object>) this.data.get(s);
		if (value != null) {
			return new MapRecord(value, ((EmbeddedSchema) this.schema.getField(s).schema).getReferencedSchema());
		} else {
			return null;
		}

	}

	@Override
	public float getFloat(int i) {
		return getFloat(schema.getField(i).name);
	}

	public float getFloat(String s) {
		// Any Number is narrowed through floatValue, as deserialized data holds a Double.
		Object value = this.data.get(s);
		return value instanceof Number ? ((Number) value).floatValue() : (float) value;
	}

	@Override
	public int getInt(int i) {
		return getInt(schema.getField(i).name);
	}

	public int getInt(String s) {
		Object value = this.data.get(s);
		if (value instanceof Number) {
			try {
				// Casting an Object to int unboxes only an Integer; a Long 7 throws, and the catch
				// parses its toString "7". A Double 7.0 gives "7.0", which parseInt rejects.
				return (int) value;
			} catch (ClassCastException c) {
				return value == null ? 0 : Integer.parseInt(value.toString());
			}
		} else {
			// A null value gives 0 and a String is parsed, so "12" gives 12.
			return value == null ? 0 : Integer.parseInt(value.toString());
		}
	}

	@Override
	public <K, V> Map<K, V> getJavaMap(int i) {
		return getJavaMap(schema.getField(i).name);
	}

	public <K, V> Map<K, V> getJavaMap(String s) {
		return getMap(s);
	}

	@Override
	public <T> List<T> getList(int i) {
		return getList(schema.getField(i).name);
	}

	public <T> List<T> getList(String s) {
		Object value = this.data.get(s);
		if (value == null) {
			return null;
		} else if (value instanceof List) {
			return (List<T>) value;
		} else if (value.getClass().isArray()) {
			return Arrays.asList((T[]) value);
		} else {
			try {
				return (List<T>) value;
			} catch (ClassCastException cce) {
				throw new PersisterException(cce);
			}
		}
	}

	@Override
	public long getLong(int i) {
		return getLong(schema.getField(i).name);
	}

	public long getLong(String s) {
		Object value = this.data.get(s);
		// Any Number is narrowed through longValue, so 2.9 gives 2; a String is parsed by
		// Long.parseLong.
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		else if (value instanceof String) {
			return Long.parseLong((String) value);
		} else {
			return (long) value;
		}
	}

	@Override
	public <K, V> Map<K, V> getMap(int i) {
		return getMap(schema.getField(i).name);
	}

	public <K, V> Map<K, V> getMap(String s) {
		// The cast is unchecked, so key and value types are not verified here.
		return (Map<K,V>) this.data.get(s);
	}

	@Override
	public Record getRecord(int i, RecordSchema recordSchema) {
		return getRecord(schema.getField(i).name, recordSchema);
	}

	public Record getRecord(String s, RecordSchema recordSchema) {
		// The nested value must be a Map, and the caller chooses its schema.
		return (data.get(s) != null) ? new MapRecord((Map<String, Object>) data.get(s), recordSchema) : null;
	}

	@Override
	public <E> Set<E> getSet(int i) {
		return getSet(schema.getField(i).name);
	}

	public <E> Set<E> getSet(String s) {
		// Raw cast: a List value is not converted into a Set and fails the cast.
		return (Set) this.data.get(s);
	}

	@Override
	public Short getShort(int i) {
		return getShort(schema.getField(i).name);
	}

	public Short getShort(String s) {
		// Any Number is narrowed through shortValue, as deserialized data holds an Integer.
		Object value = this.data.get(s);
		return value instanceof Number ? Short.valueOf(((Number) value).shortValue()) : (Short) value;
	}

	@Override
	public String getString(int i) {
		return getString(schema.getField(i).name);
	}

	public String getString(String s) {
		try {
			// A non-String value fails the cast and is rendered with toString, so Integer 5 gives
			// "5"; a null value passes the cast and returns null.
			return (String) this.data.get(s);
		} catch (ClassCastException ce) {
			return this.data.get(s).toString();
		}
	}

	@Override
	public Timestamp getTimestamp(int i) {
		return getTimestamp(schema.getField(i).name);
	}

	public Timestamp getTimestamp(String s) {
		// The value must be a String in Timestamp.valueOf format; a stored Timestamp object fails
		// the String cast.
		return Timestamp.valueOf((String) this.data.get(s));
	}

	@Override
	public UUID getUUID(int i) {
		return getUUID(schema.getField(i).name);
	}

	public UUID getUUID(String s) {
		Object value  = this.data.get(s);
		// A stored UUID is returned as is; any other value is parsed from its toString.
		if (value == null) {
			return null;
		} else if (value instanceof UUID) {
			return (UUID) value;
		} else {
			return UUID.fromString(value.toString());
		}
	}

	@Override
	public boolean isNullAt(int i) {
		return isNullAt(schema.getField(i).name);
	}

	public boolean isNullAt(String s) {
		// Unlike get(int), which tests whether the key is present, this treats an absent key and a
		// null value alike.
		return this.data.get(s) == null;
	}

	@Override
	public int length() {
		// Counts schema fields, whatever the size of the map.
		return this.schema.getFields().length;
	}

	@Override
	public void set(Object o, Object o1) {
		
	}

	@Override
	public void setBoolean(Object o, boolean b) {
		
	}

	@Override
	public void setByte(Object o, byte b) {
		
	}

	@Override
	public void setChar(Object o, char c) {
		
	}

	@Override
	public void setDouble(Object o, double v) {
		
	}

	@Override
	public void setFloat(Object o, float v) {
		
	}

	@Override
	public void setInt(Object o, int i) {
		
	}

	public void setInt(Object o, String s) {
		
	}

	@Override
	public void setLong(Object o, long l) {
		
	}

	@Override
	public void setShort(Object o, Short aShort) {
		
	}

	@Override
	public int size() {
		return length();
	}
}
