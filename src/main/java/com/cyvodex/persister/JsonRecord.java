/*
 * Exposes a Jackson ObjectNode as a Record whose fields are addressed by position or by name
 * through a RecordSchema. Positional getters look up the schema field's name and delegate to the
 * name-based getter, which reads the node under that key and converts it. get(int) picks the
 * converter from the field's type code, and for logical fields from the logical type name.
 * Embedded and nested records wrap a child ObjectNode with a schema, so the same reading rules
 * apply at every level.
 */
package com.cyvodex.persister;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cyvodex.persister.schemas.EmbeddedSchema;
import com.cyvodex.persister.schemas.LogicalSchema;
import com.cyvodex.persister.schemas.RecordField;
import com.cyvodex.persister.schemas.RecordSchema;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * JsonRecord implements a Record constructed from an ObjectNode.
 */
public class JsonRecord implements Record {

	/**
	 * The JSON object whose keys are the schema field names; every getter reads from it by name.
	 */
	ObjectNode data;

	/**
	 * Supplies field order, names, type codes and nested schemas; positions passed to getters are
	 * positions in this schema.
	 */
	RecordSchema schema;

	public JsonRecord(ObjectNode data, RecordSchema schema) {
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
		// Delegates to the schema, so the index depends only on the schema and not on which keys
		// the JSON holds.
		return this.schema.getFieldIndex(s);
	}

	@Override
	public Object get(int i) {
		// The schema's type code picks the reader, not the JSON node type, so text "42" under an
		// INT field comes back as Integer 42 through getInt's parse branch.
		RecordField field = schema.getField(i);
		TypeCode typeCode = field.getTypeCode();
		// A key that is absent or holds JSON null yields null; only values reach the typed readers
		// below.
		if (isNullAt(field.name)) return null;
		switch (typeCode) {
			case STRING:
				return data.get(field.name).asText();
			case INT:
			case INTEGER_OBJECT:
			case ENUM:
				// ENUM values are read as ints, so an enum field yields an Integer here, as INT
				// does.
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
				// Logical fields dispatch on the logical type name: UUID and the three timestamp
				// kinds get typed readers, and any other logical type falls back to the node's
				// text.
				switch (field.schema.getLogicalType()) {
					case LogicalSchema.LOGICAL_TYPE_UUID:
						return getUUID(field.name);
					case LogicalSchema.LOGICAL_TYPE_TIMESTAMP_MILLIS:
					case LogicalSchema.LOGICAL_TYPE_TIMESTAMP_MICROS:
					case LogicalSchema.LOGICAL_TYPE_TIMESTAMP_IRIS_POSIX:
						// getTimestamp passes the node's text to Timestamp.valueOf, so the value
						// must be text in yyyy-[m]m-[d]d hh:mm:ss[.f...] form; a numeric epoch
						// value throws IllegalArgumentException.
						return getTimestamp(field.name);
					default:
						return data.get(field.name).asText();
				}
			default:
				// Any unlisted type code is returned as the node's text form.
				return data.get(field.name).asText();
		}
	}

	@Override
	public void set(Object o, Object o1) {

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
		// The value is read as get() reads it for the field's schema type, so a numeric field gives
		// its number.
		return (T) get(fieldIndex(s));
	}

	@Override
	public boolean getBoolean(int i) {
		return getBoolean(schema.getField(i).name);
	}

	public boolean getBoolean(String s) {
		// get() shields this call with its null check; a direct call on an absent key fails on the
		// null node. Jackson's asBoolean also gives true for text "true" and for non-zero ints,
		// and false otherwise.
		return this.data.get(s).asBoolean();
	}

	@Override
	public byte getByte(int i) {
		return getByte(schema.getField(i).name);
	}

	public byte getByte(String s) {
		JsonNode value = this.data.get(s);
		// An int node is narrowed by byteValue, which wraps, so 200 becomes -56; text is parsed by
		// Byte.parseByte, which rejects values outside -128..127 instead of wrapping.
		if (value.isInt()) {
			return Integer.valueOf(value.asInt()).byteValue();
		} else if (value.isShort()) {
			return Short.valueOf(value.shortValue()).byteValue();
		} else if (value.isTextual()) {
			return Byte.parseByte(value.asText());
		} else {
			return Byte.parseByte(value.asText());
		}
	}

	@Override
	public char getChar(int i) {
		return getChar(schema.getField(i).name);
	}

	public char getChar(String s) {
		String valueString = this.data.get(s).asText();
		// An empty string maps to the NUL char; longer strings keep only their first character, so
		// "abc" gives 'a'.
		return valueString.length() == 0? '\0' : valueString.charAt(0);
	}

	@Override
	public BigDecimal getDecimal(int i) {
		return getDecimal(schema.getField(i).name);
	}

	public BigDecimal getDecimal(String s) {
		// Text is parsed as a decimal, since Jackson's decimalValue gives zero for a non-numeric node.
		JsonNode value = this.data.get(s);
		// The BigDecimal(String) constructor keeps the text's scale, so "1.50" yields scale 2.
		return value.isTextual() ? new BigDecimal(value.asText()) : value.decimalValue();
	}

	@Override
	public Date getDate(int i) {
		return null;
	}

	public Date getDate(String s) {
		return null;
	}

	@Override
	public double getDouble(int i) {
		return getDouble(schema.getField(i).name);
	}

	public double getDouble(String s) {
		// Jackson's asDouble also parses text, so "2.5" gives 2.5, while non-numeric text gives
		// 0.0.
		return this.data.get(s).asDouble();
	}

	@Override
	public JsonRecord getEmbedded(int i) {
		return getEmbedded(schema.getField(i).name);
	}

	public JsonRecord getEmbedded(String s) {
		JsonNode value = this.data.get(s);
		// Only an object node becomes a record; any other node type gives null. The nested schema
		// comes from the field's EmbeddedSchema, so that field's schema must be an EmbeddedSchema
		// or the cast throws.
		if (value.isObject()) {
			return new JsonRecord((ObjectNode) value, ((EmbeddedSchema) this.schema.getField(s).schema).getReferencedSchema());
		} else {
			return null;
		}
	}

	@Override
	public float getFloat(int i) {
		return getFloat(schema.getField(i).name);
	}

	public float getFloat(String s) {
		// Jackson's floatValue converts numeric nodes only; a textual node gives 0.0f rather than
		// being parsed.
		return this.data.get(s).floatValue();
	}

	@Override
	public int getInt(int i) {
		return getInt(schema.getField(i).name);
	}

	public int getInt(String s) {
		JsonNode value = this.data.get(s);
		if (value.isNumber()) {
			try {
				// asInt truncates a fractional node, so 3.9 gives 3; non-numeric nodes are parsed
				// with Integer.parseInt, and a JSON null node gives 0.
				return value.asInt();
			} catch (ClassCastException c) {
				return value.isNull() ? 0 : Integer.parseInt(value.asText());
			}
		} else {
			return value.isNull() ? 0 : Integer.parseInt(value.asText());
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
		if (this.data.get(s) == null) {
			return null;
		} else {
			// Jackson converts the array with its default element types, so numbers arrive as
			// Integer, Long or Double and nested objects as Maps, whatever T the caller names. A
			// new ObjectMapper is built on each call.
			ObjectMapper mapper = new ObjectMapper();
			return mapper.convertValue(data.get(s), new TypeReference<List<T>>() {
			});
		}
	}

	@Override
	public long getLong(int i) {
		return getLong(schema.getField(i).name);
	}

	public long getLong(String s) {
		JsonNode value = this.data.get(s);
		if (value.isNumber()) {
			return value.longValue();
		} else if (value.isTextual()) {
			return Long.parseLong(value.asText());
		} else {
			return value.asLong();
		}
	}

	@Override
	public <K, V> Map<K, V> getMap(int i) {
		return getMap(schema.getField(i).name);
	}

	public <K, V> Map<K, V> getMap(String s) {
		ObjectMapper mapper = new ObjectMapper();
		// Jackson converts the object node to a Map with String keys and default value types; an
		// absent key gives null, since converting null yields null.
		return mapper.convertValue(this.data.get(s), new TypeReference<Map<K, V>>() {});
	}

	@Override
	public <E> Set<E> getSet(int i) {
		return getSet(schema.getField(i).name);
	}

	public <E> Set<E> getSet(String s) {
		// A JSON array is converted as getList does; an absent key gives null.
		return new ObjectMapper().convertValue(this.data.get(s), new TypeReference<Set<E>>() {});
	}

	@Override
	public Record getRecord(int i, RecordSchema recordSchema) {
		return getRecord(schema.getField(i).name, recordSchema);
	}

	public Record getRecord(String s, RecordSchema recordSchema) {
		// Unlike getEmbedded, the caller supplies the schema, and a non-object node fails the
		// ObjectNode cast instead of giving null.
		return (data.get(s) != null) ? new JsonRecord((ObjectNode) data.get(s), recordSchema) : null;
	}

	@Override
	public Short getShort(int i) {
		return getShort(schema.getField(i).name);
	}

	public Short getShort(String s) {
		// Jackson's shortValue narrows a numeric node with wrap-around, and the result is boxed
		// into the Short return type.
		return this.data.get(s).shortValue();
	}

	@Override
	public String getString(int i) {
		return getString(schema.getField(i).name);
	}

	public String getString(String s) {
		// asText gives the text of a value node; an absent key fails on the null node.
		return this.data.get(s).asText();
	}

	@Override
	public Timestamp getTimestamp(int i) {
		return getTimestamp(schema.getField(i).name);
	}

	public Timestamp getTimestamp(String s) {
		return Timestamp.valueOf(this.data.get(s).asText());
	}

	@Override
	public UUID getUUID(int i) {
		return getUUID(schema.getField(i).name);
	}

	public UUID getUUID(String s) {
		JsonNode node  = this.data.get(s);
		// The node is checked for absence and JSON null here too, so a direct call does not rely
		// on get(); the text must be in UUID.fromString's hyphenated hex form or it throws.
		if (node == null || node.isNull()) {
			return null;
		} else {
			return UUID.fromString(this.data.get(s).asText());
		}
	}

	@Override
	public boolean isNullAt(int i) {
		return isNullAt(schema.getField(i).name);
	}

	public boolean isNullAt(String s) {
		// True when the key is absent or holds JSON null.
		return this.data.get(s) == null || this.data.get(s).isNull();
	}

	@Override
	public int length() {
		// Counts schema fields, not JSON keys, so extra keys are ignored and missing keys still
		// count.
		return this.schema.getFields().length;
	}

	@Override
	public int size() {
		return length();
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
}
