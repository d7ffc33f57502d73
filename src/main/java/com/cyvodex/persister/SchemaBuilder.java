/*
 * Builds JSON schema text as plain strings. The static helpers return ready fragments for
 * primitives, arrays, maps, logical types, references and embedded records. The nested builders
 * collect record, field, index, annotation and logical-type settings and emit them on complete().
 * Every builder writes through JsonWriter, a stack-driven state machine that appends to one
 * StringBuilder, places commas between fields and array elements, and throws a PersisterException
 * when calls come in an order that would not yield one finished JSON value. SchemaInference maps
 * Java classes, generic types and sample values to the same schema strings, and normalizeAsJson is
 * the shared step that quotes a bare type name and passes JSON text through unchanged.
 */
package com.cyvodex.persister;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.cyvodex.persister.schemas.LogicalSchema;
import com.cyvodex.persister.schemas.MapSchema;
import com.cyvodex.persister.schemas.RecordField;
import com.cyvodex.persister.schemas.RecordSchema;
import com.cyvodex.persister.schemas.Schema;
import com.cyvodex.persister.schemas.SchemaName;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

/**
 * Tools to build IRIS schema
 */

public class SchemaBuilder {

    private SchemaBuilder() {
    }

    /**
     * Wraps the name in quotes without escaping, so primitive("int") returns "\"int\"".
     */
    public static String primitive(String type) {
        return "\"" + type + "\"";
    }
    
    /**
     * The item schema goes through normalizeAsJson, so array("int") gives
     * {"type":"array","items":"int"}, and an object schema such as another array is nested as is.
     */
    public static String array(String itemsType) {
        return "{\"type\":\"array\",\"items\":" + normalizeAsJson(itemsType) + "}";
    }

    /**
     * Uses the schema's own JSON as the item type, which then passes through normalizeAsJson
     * unchanged when it starts with a brace.
     */
    public static String array(Schema itemsType) {
        return array(itemsType.toJson());
    }

    /**
     * Logical date carried on an int base type; the logical-type text comes from LogicalSchema and
     * is quoted by the writer unless it already starts with a quote, brace or bracket.
     */
    public static String date() {
        return new JsonWriter()
            .startObject()
            .field("logicalType", LogicalSchema.LOGICAL_TYPE_DATE)
            .field("type","int")
            .endObject()
            .complete();
    }

    /**
     * Precision and scale are written as JSON numbers, so decimal(5, 2) yields
     * {"type":"bytes","logicalType":...,"precision":5,"scale":2}, with the LogicalSchema decimal
     * constant as logicalType.
     */
    public static String decimal(int precision, int scale) {
        return new JsonWriter()
            .startObject()
            .field("type", "bytes")
            .field("logicalType", LogicalSchema.LOGICAL_TYPE_DECIMAL)
            .startField("precision").valueNumber(precision)
            .startField("scale").valueNumber(scale)
            .endObject()
            .complete();
    }

    /**
     * Refers to the embedded record by its full name rather than copying its fields into this
     * schema.
     */
    public static String embedded(RecordSchema embeddedSchema) {
        return embedded(embeddedSchema.getName().getFull());
    }

    /**
     * Marks a string-typed field whose value names another record schema; the name is written
     * through valueJson, so a bare name gets quoted.
     */
    public static String embedded(String embeddedSchema) {
        return new JsonWriter()
                .startObject()
                .field("logicalType", "cyvodex-embedded")
                .field("type", "string")
                .field("value", embeddedSchema)
                .endObject()
                .complete();
    }

    /**
     * Starts an IndexBuilder with the given name and the default INDEX type.
     */
    public static IndexBuilder index(String indexName) {
        return new IndexBuilder().withName(indexName);
    }

    /**
     * Returns an empty AnnotationsBuilder that gathers index definitions into one "indices" array.
     */
    public static AnnotationsBuilder indexes() {
        return new AnnotationsBuilder();
    }

    /**
     * Delegates to SchemaInference.inferSchema(Class), so arrays map to nested array schemas and
     * an unrecognised class maps to its own name.
     */
    public static String infer(Class type) {
        return SchemaInference.inferSchema(type);
    }

    /**
     * Dispatches at run time, so a ParameterizedType such as List<String> passed through this
     * overload becomes an array schema.
     */
    public static String infer(Type type) {
        return SchemaInference.inferSchema(type);
    }

    /**
     * Java picks this overload only when the argument's compile-time type is ParameterizedType,
     * and it always throws; the same object passed as a Type reaches the inference above instead.
     */
    public static String infer(ParameterizedType type) {
        throw new PersisterException("Persister - SchemaBuilder cannot infer from Parameterized types at this time");
    }

    /**
     * Infers from the run-time class and, for arrays, collections, maps and BigDecimal, from the
     * contents of this one value.
     */
    public static String infer(Object value) {
        return SchemaInference.inferSchemaFromValue(value);
    }

    /**
     * Generates the schema name from the current millisecond clock, so two calls in the same
     * millisecond get the same name.
     */
    public static String infer(Object[] record) {
        return infer(record, "User.G" + System.currentTimeMillis());
    }

    /**
     * Names the fields by position, c0, c1, c2 and so on, one per record entry.
     */
    public static String infer(Object[] record, String schemaName) {

        String[] cNames = new String[record.length];

        for(int ptr = 0; ptr < record.length; ptr++) {
            cNames[ptr] = "c" + ptr;
        }

        return infer(record, schemaName, cNames);
    }

    /**
     * Returns null for a null or empty record. fieldName must hold at least record.length names,
     * and each value must be non-null, because inference calls getClass on it.
     */
    public static String infer(Object[] record, String schemaName, String[] fieldName) {

        String schema = null;

        if(record != null && record.length != 0) {

            RecordSchemaBuilder recordSchemaBuilder = record().withName(schemaName);

            for(int ptr = 0; ptr < record.length; ptr++) {

                Object value = record[ptr];
                // Each field type is inferred from this one value; for example, an Integer gives
                // "int" and a String gives "string", which the field writer then quotes.
                recordSchemaBuilder.addField(fieldName[ptr],SchemaInference.inferSchemaFromValue(value));
            }
            schema = recordSchemaBuilder.complete();

        }

        return schema;
    }

    /**
     * Serialization is left to MapSchema.toJson.
     */
    public static String map(Schema keysSchema, Schema valuesSchema) {
        return new MapSchema(keysSchema, valuesSchema).toJson();
    }

    /**
     * Both parts go through normalizeAsJson, so map("string","int") gives
     * {"type":"map","keys":"string","values":"int"}.
     */
    public static String map(String keysType, String valuesType) {
        return "{\"type\":\"map\",\"keys\":" + normalizeAsJson(keysType) + ",\"values\":" + normalizeAsJson(valuesType) + "}";
    }

    /**
     * The constants are ignored, and every enum is stored as a quoted "string" schema.
     */
    public static String enumSchema(Object[] enumConstants) {
        return "\"string\"";
    }

    public static LogicalSchemaBuilder logical() {
        return new LogicalSchemaBuilder();
    }

    public static RecordSchemaBuilder record() {
        return new RecordSchemaBuilder();
    }

    /**
     * Same shape as embedded(String) but tagged with the reference logical type, so the value
     * names a schema that is pointed to rather than stored inline.
     */
    public static String reference(String referencedSchema) {
        return new JsonWriter()
                .startObject()
                .field("logicalType", "cyvodex-reference")
                .field("type", "string")
                .field("value", referencedSchema)
                .endObject()
                .complete();
    }

    /**
     * Microsecond time on a long base, whereas timeMillis below uses int.
     */
    public static String timeMicros() {
        return new JsonWriter()
                .startObject()
                .field("logicalType", LogicalSchema.LOGICAL_TYPE_TIME_MICROS)
                .field("type", "long")
                .endObject()
                .complete();
    }

    /**
     * Millisecond time on an int base.
     */
    public static String timeMillis() {
        return new JsonWriter()
                .startObject()
                .field("logicalType", LogicalSchema.LOGICAL_TYPE_TIME_MILLIS)
                .field("type", "int")
                .endObject()
                .complete();
    }

    public static String timeStampMicros() {
        return new JsonWriter()
                .startObject()
                .field("logicalType", LogicalSchema.LOGICAL_TYPE_TIMESTAMP_MICROS)
                .field("type", "long")
                .endObject()
                .complete();
    }

    /**
     * Millisecond timestamp on a long base; getAtomicType returns this for both Timestamp and
     * java.util.Date.
     */
    public static String timeStampMillis() {
        return new JsonWriter()
                .startObject()
                .field("logicalType", LogicalSchema.LOGICAL_TYPE_TIMESTAMP_MILLIS)
                .field("type", "long")
                .endObject()
                .complete();
    }

    /**
     * Built through LogicalSchemaBuilder rather than a raw JsonWriter, yet it keeps the same
     * logicalType-then-type field order as the helpers above.
     */
    public static String uuid() {
        return logical()
                .withLogicalType(LogicalSchema.LOGICAL_TYPE_UUID)
                .withType("string")
                .complete();
    }

    /**
     * Logical timestamp on a long base, built the same way as uuid().
     */
    public static String timestampIrisPosix() {
        return logical()
                .withLogicalType(LogicalSchema.LOGICAL_TYPE_TIMESTAMP_IRIS_POSIX)
                .withType("long")
                .complete();
    }

    /**
     * Trims the value, then leaves text that already looks like JSON alone and quotes anything
     * else. So " int " gives "\"int\"", while a string starting with a brace, bracket or quote
     * comes back trimmed but otherwise unchanged. The value must contain a non-blank character,
     * since charAt(0) on an empty result throws StringIndexOutOfBoundsException, and a null value
     * throws NullPointerException.
     */
    public static String normalizeAsJson(String value) {
        String stripped = value.trim();
        // Only the first character is inspected; the rest is not checked as JSON.
        if (stripped.charAt(0) == '{' || stripped.charAt(0) == '[' || stripped.charAt(0) == '"') {
            return stripped;
        }
        return "\"" + stripped + "\"";
    }

    /**
     * Index kinds; IndexBuilder writes each one in lower case, so BITSLICE appears as "bitslice".
     */
    public enum IndexType {
        KEY,
        INDEX,
        BITMAP,
        BITSLICE,
        COLUMNAR
    }

    /**
     * Holds finished index JSON strings in the order they were added and wraps them in an object
     * on complete().
     */
    public static class AnnotationsBuilder {

        /**
         * Each entry is either the complete JSON of one index or text given to addIndex(String) as
         * is.
         */
        List<String> indexes = new ArrayList<>();

        AnnotationsBuilder() {
        }

        /**
         * Writes {"indices":[...]} with the stored indexes in insertion order; each entry goes
         * through valueJson, so object text is inserted raw.
         */
        public String complete() {

            JsonWriter writer = new JsonWriter();

            writer.startObject();

            if (indexes.size() > 0) {
                writer.startField("indices").startArray();
                for (String index : indexes) {
                    writer.valueJson(index);
                }
                writer.endArray();
            }

            writer.endObject();

            return writer.complete();
        }

        /**
         * Serializes the builder immediately, so later changes to that IndexBuilder are not seen
         * here.
         */
        public AnnotationsBuilder addIndex(IndexBuilder index) {
            indexes.add(index.complete());

            return this;
        }

        /**
         * The text is stored unchecked and is only normalized when complete() runs.
         */
        public AnnotationsBuilder addIndex(String index) {
            indexes.add(index);

            return this;
        }

        /**
         * One-property index of type INDEX; for example, addIndex("byCity","city") stores
         * {"name":"byCity","type":"index","properties":["city"]}.
         */
        public AnnotationsBuilder addIndex(String name, String field) {
            indexes.add(new IndexBuilder().withName(name).withType(IndexType.INDEX).on(field).complete());
            return this;
        }

        public AnnotationsBuilder addIndex(String name, String field, IndexType type) {
            indexes.add(new IndexBuilder().withName(name).withType(type).on(field).complete());

            return this;

        }

        /**
         * Marks the key index as idkey, so IndexBuilder.complete never writes "unique" for it. For
         * example, addId("pk","id") gives
         * {"name":"pk","type":"key","idkey":true,"properties":["id"]}.
         */
        public AnnotationsBuilder addId(String name, String field) {
            indexes.add(new IndexBuilder().withName(name).withType(IndexType.KEY).isIdkey().on(field).complete());
            
            return this;
        }

        /**
         * Extent index with no properties, so its "properties" array is left out.
         */
        public AnnotationsBuilder addExtent(String name, IndexType type) {
            indexes.add(new IndexBuilder().withName(name).withType(type).isExtent().complete());
            return this;
        }

    }

    /**
     * Collects one index definition through chained calls and serializes it in complete().
     */
    public static class IndexBuilder {

        /**
         * Property names in the order given to on(); they become the "properties" array.
         */
        private ArrayList<String> key = new ArrayList<>();
        private boolean isExtent;
        private boolean isIdkey;
        private boolean isPrimary;
        private boolean isUnique;
        /**
         * Must be set before complete(), because the name is written through normalizeAsJson,
         * which fails on null.
         */
        private String name = null;
        private IndexType type;

        public IndexBuilder() {
            isExtent = false;
            isIdkey = false;
            isPrimary = false;
            isUnique = false;
            type = IndexType.INDEX;
        }

        /**
         * Writes name and type first, then only the flags that are set, in the fixed order extent,
         * idkey, primaryKey, unique, and finally the properties.
         */
        public String complete() {

            JsonWriter writer = new JsonWriter();

            writer.startObject()
                    .field("name", name)
                    .field("type", type.toString().toLowerCase());

            if (isExtent) {
                writer.startField("extent").valueBoolean(true);
            }
            if (isIdkey) {
                writer.startField("idkey").valueBoolean(true);
            }
            if (isPrimary) {
                writer.startField("primaryKey").valueBoolean(true);
            }
            // unique is written only for an index that is neither primary nor idkey.
            if (!isPrimary && !isIdkey && isUnique) {
                writer.startField("unique").valueBoolean(true);

            }

            // An index with no properties, such as an extent, gets no "properties" field.
            if (key.size() > 0) {

                writer.startField("properties").startArray();
                for (String property : key) {
                    writer.valueJson(property);
                }
                writer.endArray();

            }

            writer.endObject();
            return writer.complete();
        }

        public IndexBuilder isExtent() {
            isExtent = true;
            return this;
        }

        public IndexBuilder isIdkey() {
            isIdkey = true;
            return this;
        }

        public IndexBuilder isPrimaryKey() {
            isPrimary = true;
            return this;
        }

        public IndexBuilder isUnique() {
            isUnique = true;
            return this;
        }

        public IndexBuilder on(String field) {
            key.add(field);
            return this;
        }

        public IndexBuilder withName(String name) {
            this.name = name;
            return this;
        }

        /**
         * valueOf needs the exact constant name, so "BITMAP" works while "bitmap" throws
         * IllegalArgumentException.
         */
        public IndexBuilder withType(String type) {
            this.type = IndexType.valueOf(type);
            return this;
        }

        public IndexBuilder withType(IndexType type) {
            this.type = type;
            return this;
        }

    }

    /**
     * Builds a logical-type schema from logicalType and type, followed by any custom properties.
     */
    public static class LogicalSchemaBuilder {

        String logicalType;
        String type;
        /**
         * Extra string properties. HashMap keeps no order, so their order in the output is not
         * fixed, and a repeated name keeps its last value.
         */
        Map<String, String> customProps = new HashMap<>();

        public String complete() {
            JsonWriter writer = new JsonWriter();

            writer.startObject()
                    .field("logicalType", logicalType)
                    .field("type", type);

            // Custom properties come after logicalType and type; each value goes through
            // valueJson, so a bare word is quoted and JSON text is inserted raw.
            if (!customProps.isEmpty()) {
                for(String key :customProps.keySet()) {
                    writer.field(key, customProps.get(key));
                }
            }

            return writer.endObject().complete();
        }

        public LogicalSchemaBuilder withLogicalType(String logicalType) {
            this.logicalType = logicalType;
            return this;
        }

        /**
         * Stores the schema's JSON, which complete() then inserts unquoted when it starts with a
         * brace.
         */
        public LogicalSchemaBuilder withType(Schema type) {
            this.type = type.toJson();
            return this;
        }

        public LogicalSchemaBuilder withType(String type) {
            this.type = type;
            return this;
        }

        public LogicalSchemaBuilder withProp(String propName, String value) {
            this.customProps.put(propName, value);
            return this;
        }


    }

    /**
     * Map schema builder that keeps key and value schemas as JSON text; complete() needs both set,
     * because valueJson fails on null.
     */
    public static class MapSchemaBuilder {

        private String keysSchema;
        private String valuesSchema;

        MapSchemaBuilder() {
        }

        MapSchemaBuilder(Schema keysSchema, Schema valuesSchema) {
            this.keysSchema = keysSchema.toJson();
            this.valuesSchema = valuesSchema.toJson();
        }

        public MapSchemaBuilder withKeysType(Schema keysSchema) {
            this.keysSchema = keysSchema.toJson();
            return this;
        }

        /**
         * Bare type names are quoted here, so withKeysType("string") stores "\"string\"".
         */
        public MapSchemaBuilder withKeysType(String keysSchemaSource) throws JsonProcessingException {
            this.keysSchema = normalizeAsJson(keysSchemaSource);
            return this;
        }

        public MapSchemaBuilder withValuesType(Schema valuesSchema) {
            this.valuesSchema = valuesSchema.toJson();
            return this;
        }

        public MapSchemaBuilder withValuesType(String valuesSchemaSource) throws JsonProcessingException {
            this.valuesSchema = normalizeAsJson(valuesSchemaSource);
            return this;
        }

        /**
         * Writes type, keys and values in that order; the stored schemas are already normalized,
         * so valueJson inserts them unchanged.
         */
        public String complete() {

            JsonWriter writer = new JsonWriter();

            return writer.startObject()
                    .startField("type").valueString("map")
                    .startField("keys").valueJson(this.keysSchema)
                    .startField("values").valueJson(this.valuesSchema)
                    .endObject()
                    .complete();

        }
    }

    /**
     * Accumulates a record schema; each field is serialized to JSON as soon as it is added, and
     * the fields are only joined on complete().
     */
    public static class RecordSchemaBuilder {

        /**
         * Starts as persistent; asEmbedded() or category() replace it.
         */
        String category;
        List<String> fields;
        /**
         * The "final" flag is written only while this is true.
         */
        Boolean isFinal = false;
        SchemaName name = null;
        String superClasses;
        RecordSchema superSchema;

        RecordSchemaBuilder() {
            fields = new ArrayList<>();
            category = RecordSchema.RECORD_CATEGORY_PERSISTENT;
        }

        /**
         * Needs a name, or name.getName() fails. Writes type, name, namespace and category, then
         * the optional final and super entries, and last the fields array, which appears even when
         * empty as "fields":[].
         */
        public String complete() {

            JsonWriter writer = new JsonWriter();

            writer.startObject()
            .field("type", "record")
            .field("name", name.getName())
            .field("namespace", name.getNamespace())
            .field("category", category);

            if(isFinal) {
	             writer.startField("final").valueBoolean(isFinal);
            }

            // The super schema comes first in "super", as the parser takes the first entry as the
            // super schema; the super classes follow it.
            if (superSchema != null || superClasses != null) {
                // With a super schema whose full name is a.B and superClasses c.D, the value is
                // "a.B,c.D"; with only superClasses it is "c.D".
                writer.field("super", superSchema == null ? superClasses
                        : superSchema.getName().getFull() + (superClasses == null ? "" : "," + superClasses));
            }

            writer.startField("fields").startArray();

            // Each field is already a JSON object, so valueJson inserts it raw.
            for(String field : fields) {
                writer.valueJson(field);
            }
            writer.endArray();

            writer.endObject();

            return writer.complete();
        }

        public RecordSchemaBuilder withName(String name) {
          this.name = new SchemaName(name);
          return this;
        }

        public RecordSchemaBuilder withName(SchemaName name) {
          this.name = name;
          return this;
        }
        
        public RecordSchemaBuilder addField(String name) {
        	return this;
          }

        /**
         * The type text is stored as given; FieldBuilder.complete quotes it if it is a bare name.
         */
        public RecordSchemaBuilder addField(String name, String type) {
        	fields.add(new FieldBuilder().withName(name).withType(type).complete());
        	return this;
        }

        public RecordSchemaBuilder addField(String name, Schema type) {
        	fields.add(new FieldBuilder().withName(name).withType(type).complete());
        	return this;
        }

        /**
         * The type is inferred from the class, so long.class gives "long", while a Collection or
         * Map class makes inference throw.
         */
        public RecordSchemaBuilder addField(String name, Class type) {
        	fields.add(new FieldBuilder().withName(name).withType(type).complete());
        	return this;
        }

        public RecordSchemaBuilder addField(String name, Type type) {
        	fields.add(new FieldBuilder().withName(name).withType(type).complete());
        	return this;
        }

        /**
         * Takes the field's own JSON, so any options it carries go in unchanged.
         */
        public RecordSchemaBuilder addField(RecordField field) {
        	fields.add(field.toJson());
        	return this;
        }

        /**
         * Only changes the category; the fields and super entries are written the same way.
         */
        public RecordSchemaBuilder asEmbedded() {
            category = RecordSchema.RECORD_CATEGORY_EMBEDDED;
            return this;
        }

        public RecordSchemaBuilder asFinal(){
            this.isFinal = true;
            return this;
        }

        public RecordSchemaBuilder category(String category) {
            this.category = category;
            return this;
        }

        /**
         * The text is written after the super schema name in complete(), separated from it by a
         * comma.
         */
        public RecordSchemaBuilder extendsClasses(String superClasses) {
            this.superClasses = superClasses;
            return this;
        }

        public RecordSchemaBuilder extendsSchema(RecordSchema superSchema) {
            this.superSchema = superSchema;
            return this;
        }

        /**
         * Unlike asFinal(), this can also clear the flag.
         */
        public RecordSchemaBuilder withFinal(boolean isFinal){
            this.isFinal = isFinal;
            return this;
        }

    }
    
    /**
     * Describes one record field. Its setters are package-private, so it is filled in by
     * RecordSchemaBuilder.addField or other code in this package.
     */
    public static class FieldBuilder {
        
        Object defaultValue = null;
        boolean isGenerated = false;
        boolean isIdentity = false;
        String name= null;
        String origin= null;
        String type= null;
        
        /**
         * Writes name and type, then origin, generated, identity and default only when set. The
         * type goes through valueJson, so "int" becomes a quoted name and a JSON schema is nested.
         */
        String complete() {
            
            JsonWriter writer = new JsonWriter();
            
            writer.startObject().field("name", name).field("type", type);
            
            if (origin != null) {
                writer.startField("origin").valueString(origin);
            }
            if (isGenerated) {
                writer.startField("generated").valueBoolean(true);
            }
            if (isIdentity) {
                writer.startField("identity").valueBoolean(true);
            }
            // The default is written as a JSON string from toString(), so a default of 5 appears
            // quoted as "5".
            if (defaultValue != null) {
                writer.startField("default").valueString(defaultValue.toString());
            }
            
            writer.endObject();
            return writer.complete();
        }
        
        FieldBuilder defaultsTo(Object defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }
        FieldBuilder isGenerated() {
            isGenerated = true;
            return this;
        }
        
        FieldBuilder isIdentity() {
            isIdentity = true;
            return this;
        }
        
        FieldBuilder withGenerated(boolean generated) {
            isGenerated = generated;
            return this;
        }
        
        FieldBuilder withIdentity(boolean identity) {
            isIdentity = identity;
            return this;
        }
        
        FieldBuilder withName(String name) {
            this.name = name;
            return this;
        }

        FieldBuilder withOrigin(String origin) {
            this.origin = origin;
            return this;
        }
        
        FieldBuilder withType(String type) {
            this.type = type;
            return this;
        }
        
        /**
         * Keeps the schema's own JSON, which complete() nests without quoting when it starts with
         * a brace.
         */
        FieldBuilder withType(Schema type) {
        	this.type = type.toJson();
            return this;
        }

        /**
         * Infers from the class and quotes a bare result, so int.class gives "\"int\"" and an
         * unrecognised class gives its quoted class name.
         */
        FieldBuilder withType(Class type) {
            this.type = normalizeAsJson(SchemaInference.inferSchema(type));
            return this;
        }
        
        FieldBuilder withType(Type type) {
        	this.type = normalizeAsJson(SchemaInference.inferSchema(type));
        	return this;
        }
        
    }


    /**
     * Maps Java types or sample values to schema text. A result is a bare type name such as long,
     * a quoted string, or JSON object text, so callers normalize it before nesting.
     */
    static class SchemaInference {

        /**
         * Loads the class by name, so an unknown name surfaces as ClassNotFoundException.
         */
        static String inferSchema(String type) throws ClassNotFoundException {
            return inferSchema(Class.forName(type));
        }

        /**
         * Type variables, wildcards and generic arrays fall through to getTypeName, so a type
         * variable T yields just "T".
         */
        static String inferSchema(Type type) {
            if (type instanceof ParameterizedType) {
                return inferSchema((ParameterizedType) type);
            } else if (type instanceof Class) {
                return inferSchema((Class)type);
            } else {
                return type.getTypeName();
            }
        }

        /**
         * Uses the raw class to choose the shape: List<String> gives
         * {"type":"array","items":"string"} and Map<String,Integer> gives
         * {"type":"map","keys":"string","values":"int"}. Any other generic class is treated as its
         * raw class, and its type arguments are dropped.
         */
        static String inferSchema(ParameterizedType genericType) {
            Type rawType = genericType.getRawType();
            if (Collection.class.isAssignableFrom((Class)rawType)) {
                return array(inferSchema(genericType.getActualTypeArguments()[0]));
            }
            if (Map.class.isAssignableFrom((Class)rawType)) {
                String keySchema = inferSchema(genericType.getActualTypeArguments()[0]);
                String valuesSchema = inferSchema(genericType.getActualTypeArguments()[1]);
                return map(keySchema, valuesSchema);
            }
            return getAtomicType((Class) rawType);
        }
        
        /**
         * Arrays become nested array schemas, one level per dimension. For int[][], the base is
         * int and the dimension 2, so array("int") is built once and wrapped once more in the
         * loop, giving {"type":"array","items":{"type":"array","items":"int"}}.
         */
        static String inferSchema(Class<?> javaType) {
            
            if (javaType.isArray()) {
                Class<?> baseClass = getArrayType(javaType);
                
                int arrayDimension = getArrayDimension(javaType);
                
                // the innermost char[] / byte[] level maps to a single string / bytes value
                if (baseClass == char.class) {
                    // A deeper char array loses one level to String, so char[][] becomes an array
                    // of "string".
                    if (arrayDimension == 1) {
                        return "string";
                    } else {
                        --arrayDimension;
                        baseClass = String.class;
                    }
                }
                else if (baseClass == byte.class) {
                    // byte[][] becomes one array of "bytes"; the base stays byte, whose atomic
                    // name is already "bytes".
                    if (arrayDimension == 1) {
                        return "bytes";
                    } else {
                        --arrayDimension;
                        baseClass = byte.class;
                    }
                }
                String schema = array(inferSchema(baseClass));
                // One level is already wrapped above, so the loop adds the remaining dimension
                // minus one.
                for (int dim = arrayDimension - 1; dim > 0; --dim) {
                    schema = array(schema);
                }
                return schema;
            }
            else if (Collection.class.isAssignableFrom(javaType) || Map.class.isAssignableFrom(javaType)) {
                // A raw Collection or Map class carries no element types to infer from.
                throw new PersisterException("Persister - SchemaBuilder cannot infer Collection and Map types using generics");
            }
            else {
                return getAtomicType(javaType);
            }
        }

        /**
         * Unlike inferSchema(Class), this looks inside the value, so the result depends on its
         * content; a null value fails at getClass.
         */
        static String inferSchemaFromValue(Object value) {
            Class<?> javaType = value.getClass();
            
            if (javaType.isArray()) {
                Class<?> baseClass = getArrayType(javaType);
                
                int arrayDimension = getArrayDimension(javaType);
                
                if (baseClass == char.class) {
                    if (arrayDimension == 1) {
                        return "string";
                    } 
                }
                else if (baseClass == byte.class) {
                    if (arrayDimension == 1) {
                        return "bytes";
                    } 
                }
                
                // The first element decides the item type of the whole array, and recursion
                // repeats the step for deeper levels. The array must be non-empty and hold
                // objects, since it is cast to Object[].
                return array(inferSchemaFromValue(((Object[]) value)[0]));
            }
            else if (Collection.class.isAssignableFrom(javaType)) {
                // Only the first element is inspected; an empty collection defaults to an array of
                // "string".
                if (((Collection)value).iterator().hasNext()) {
                    Object elementValue = ((Collection)value).iterator().next();
                    return array(inferSchemaFromValue(elementValue));
                } else {
                    return array("string");
                }
            }
            else if (Map.class.isAssignableFrom(javaType)) {
                Map<Object, Object> map = (Map<Object, Object>) value;
                String keysSchema = null;
                String valuesSchema = null;
                // Key and value schemas come from the first entry only; an empty map defaults both
                // to "string".
                if (map.entrySet().iterator().hasNext()) {
                    Map.Entry<Object,Object> mapEntry = map.entrySet().iterator().next();
                    keysSchema = inferSchemaFromValue(mapEntry.getKey());
                    valuesSchema = inferSchemaFromValue(mapEntry.getValue());
                } else {
                    keysSchema = "string";
                    valuesSchema = "string";
                }
                return map(keysSchema, valuesSchema);
            }
            else if (javaType == BigDecimal.class) {
                BigDecimal bigD = (BigDecimal) value;
                // Precision and scale come from this particular value. For example, 123.45 gives
                // precision 5 and scale 2, and another value in the same column may need different
                // numbers. A negative scale is written out as whole digits, so 1E+3 gives 4 and 0,
                // and the precision covers the scale, so 0.005 gives 3 and 3.
                bigD = bigD.scale() < 0 ? bigD.setScale(0) : bigD;
                return decimal(Math.max(bigD.precision(), bigD.scale()), bigD.scale());
            }
            else {
                return getAtomicType(javaType);
            }
        }

        /**
         * Matches by exact class, so subclasses fall through to the class-name default;
         * java.sql.Date maps to date while java.util.Date maps to a millisecond timestamp.
         */
        static String getAtomicType(Class javaType) {
            // Characters are stored as strings, and short keeps its own "short" name.
            if (javaType == String.class || javaType == char.class || javaType == Character.class) {
                return "string";
            }
            else if (javaType == long.class || javaType == Long.class) {
                return "long";
            }
            else if (javaType == int.class || javaType == Integer.class) {
                return "int";
            }
            else if (javaType == short.class || javaType == Short.class) {
                return "short";
            }
            else if (javaType == boolean.class || javaType == Boolean.class) {
                return "boolean";
            }
            else if (javaType == byte.class || javaType == Byte.class) {
                // byte and Byte map to "bytes", the same name a byte[] gets.
                return "bytes";
            }
            else if (javaType == double.class || javaType == Double.class) {
                return "double";
            }
            else if (javaType == float.class || javaType == Float.class) {
                return "float";
            }
            else if (javaType == Date.class) {
                return date();
            }
            else if (javaType == Time.class) {
                return timeMillis();
            }
            else if (javaType == Timestamp.class || javaType == java.util.Date.class) {
                return timeStampMillis();
            }
            else if (javaType.isEnum()) {
                return enumSchema(javaType.getEnumConstants());
            }
            else if (javaType == UUID.class) {
                return uuid();
            }
            else {
                // Any other class is named by its binary name; for example, BigDecimal.class gives
                // "java.math.BigDecimal", because decimals are only typed from values.
                return javaType.getName();
            }
        }
        
        /**
         * Strips every array level, so int[][] gives int. The argument must be an array class, or
         * getComponentType returns null and isArray throws.
         */
        static Class<?> getArrayType(Class type) {
            do {
                type = type.getComponentType();
            } while (type.isArray());
            return type;
        }

        /**
         * Like getArrayDimension, but for GenericArrayType. For example, List<String>[][] gives 2.
         * The argument must be a GenericArrayType or the cast throws.
         */
        static int getParameterizedArrayDimension(Type type) {
            int d = 1;
            while(true) {
                type = GenericArrayType.class.cast(type).getGenericComponentType();

                if (type instanceof GenericArrayType)
                    d++;
                else
                    return d;
            }
        }

        /**
         * Returns the innermost generic component, so List<String>[][] gives List<String>; the
         * argument must be a GenericArrayType or the cast throws.
         */
        static Type getParameterizedArrayType(Type type) {

            while(true) {
                type = GenericArrayType.class.cast(type).getGenericComponentType();

                if (type instanceof GenericArrayType)
                    continue;
                else
                    return type;
            }
        }

        /**
         * Counts array levels, so int[][][] gives 3; like getArrayType, it needs an array class.
         */
        static int getArrayDimension(Class type) {
            int d = 1;
            while (true) {
                type = type.getComponentType();
                if (type.isArray())
                    d++;
                else
                    return d;
            }
        }
    }

    /**
     * Builds JSON text by appending to source while a stack of State values tracks what the next
     * call may be. The top of the stack is the state being left: each write asks it to check and
     * adjust for the new state, then adds its own text. A working sequence is one top-level value,
     * such as startObject, several startField-plus-value pairs and endObject, followed by
     * complete(), which returns the text only once the stack is empty.
     */
    static class JsonWriter {

        /**
         * Raw output; names and string values are appended as given, without escaping.
         */
        StringBuilder source = new StringBuilder();
        /**
         * Starts with one VALUE slot for the single top-level value.
         */
        Stack<State> state = new Stack<State>();

        JsonWriter() {
            this.state.push(State.VALUE);
        }

        /**
         * Each constant's transition() runs when that kind of output is written; checkTransition()
         * runs on the constant at the top of the stack when something new is written after it.
         */
        enum State {
            ARRAY {
                void checkTransition(JsonWriter context, State to) throws PersisterException {
                    // The first element of an array turns ARRAY into ARRAY_APPEND without writing
                    // a comma.
                    if (VALUE == to) {
                        context.state.pop();
                        context.state.push(ARRAY_APPEND);

                    } else if (ARRAY_END == to) {

                    } else {
                        throwInvalidTransition(to, this);
                    }
                }

                // Pushes ARRAY and then a VALUE slot for the first element; an array closed at
                // once still works, because ARRAY_END drops that slot and writes [].
                JsonWriter transition(JsonWriter context) {
                    State from = context.state.peek();
                    from.checkTransition(context, this);
                    context.source.append("[");
                    context.state.push(ARRAY);
                    context.state.push(VALUE);
                    return context;
                }
            },
            ARRAY_APPEND {
                // Once an array already holds an element, preparing a new slot writes the
                // separating comma. For example, after ["a", a further valueJson("b") writes the
                // comma during its transition and then "b", giving ["a","b".
                void checkTransition(JsonWriter context, State to) throws PersisterException {
                    ARRAY.checkTransition(context, to);
                    if (ARRAY_END == to) {
                        context.state.pop();
                    } else {
                        context.source.append(",");
                    }
                }

                JsonWriter transition(JsonWriter context) {
                    State from = context.state.peek();
                    from.checkTransition(context, this);
                    return context;
                }
            },
            ARRAY_END {
                void checkTransition(JsonWriter context, State to) throws PersisterException {
                }

                // Closing an array pops the VALUE slot left for a further element (through
                // VALUE.checkTransition), writes "]", pops the ARRAY or ARRAY_APPEND marker, and
                // lets completeValue free the slot that held the whole array.
                JsonWriter transition(JsonWriter context) {
                    State from = context.state.peek();
                    from.checkTransition(context, this);
                    context.source.append("]");
                    context.state.pop();
                    completeValue(context);
                    return context;
                }
            },
            BOOLEAN {
                void checkTransition(JsonWriter context, State to) throws PersisterException {
                    // no checks, do ony StringBuilder stuff
                }

                JsonWriter transition(JsonWriter context) {
                    State from = context.state.peek();
                    from.checkTransition(context, this);
                    completeValue(context);
                    return context;
                }
            },
            COMPLETE {
                void checkTransition(JsonWriter context, State to) throws PersisterException {
                    if (COMPLETE == to) {
                        context.state.pop();
                        return;
                    }
                    throw new PersisterException(String.format("SchemaBuilder: cannot add %s to schema that is already completed", to.name()));
                }

                // Succeeds only when every opened object and array is closed and the top-level
                // value is written; a fresh writer still holds its VALUE slot and throws here.
                JsonWriter transition(JsonWriter context) {
                    if (!context.state.isEmpty()) {
                        State from = context.state.peek();
                        from.checkTransition(context, this);
                    }
                    if (!context.state.isEmpty()) {
                        throw new PersisterException("JsonWriter: context stack is not empty on attempt to transition to COMPLETE state");
                    }
                    
                    return context;
                }
            },
            FIELD {
                // A field name must be followed by its value; the first field of an object also
                // turns OBJECT into OBJECT_APPEND, so later fields get a comma.
                void checkTransition(JsonWriter context, State to) throws PersisterException {
                    if (VALUE == to) {
                        context.state.pop();
                        if (OBJECT == context.state.peek()) {
                            context.state.pop();
                            context.state.push(OBJECT_APPEND);
                        }
                    } else {
                        throwInvalidTransition(to, this);
                    }
                }

                // FIELD sits on the stack only between writing the name and pushing its VALUE slot
                // in startField.
                JsonWriter transition(JsonWriter context) {
                    State from = context.state.peek();
                    from.checkTransition(context, this);
                    context.state.push(FIELD);
                    return context;
                }
            },
            NULL {
                void checkTransition(JsonWriter context, State to) throws PersisterException {
                    // no checks, do ony StringBuilder stuff
                }

                JsonWriter transition(JsonWriter context) {
                    State from = context.state.peek();
                    from.checkTransition(context, this);
                    context.source.append("null");
                    completeValue(context);
                    return context;
                }
            },
            NUMBER {
                void checkTransition(JsonWriter context, State to) throws PersisterException {
                    // no checks, do ony StringBuilder stuff
                }

                JsonWriter transition(JsonWriter context) {
                    State from = context.state.peek();
                    from.checkTransition(context, this);
                    completeValue(context);
                    return context;
                }
            },
            OBJECT {
                // An object with no fields yet accepts only a field, so ending it or writing a
                // bare value at this point throws.
                void checkTransition(JsonWriter context, State to) throws PersisterException {
                    if (FIELD != to) {
                        throwInvalidTransition(to, this);
                    }
                }

                JsonWriter transition(JsonWriter context) {
                    State from = context.state.peek();
                    from.checkTransition(context, this);
                    context.source.append("{");
                    context.state.push(OBJECT);
                    return context;
                }
            },
            OBJECT_APPEND {
                // Each field after the first writes a leading comma. Ending the object is allowed,
                // and anything else, including complete() on an open object, throws.
                void checkTransition(JsonWriter context, State to) throws PersisterException {
                    if (FIELD == to) {
                        context.source.append(",");
                    } else if (OBJECT_END != to) {
                        throwInvalidTransition(to, this);
                    }
                }

                JsonWriter transition(JsonWriter context) {
                    State from = context.state.peek();
                    from.checkTransition(context, this);
                    context.state.push(OBJECT_APPEND);
                    return context;
                }
            },
            OBJECT_END {
                void checkTransition(JsonWriter context, State to) throws PersisterException {
                    throwInvalidTransition(to, this);
                }

                // After "}", pops the object's OBJECT_APPEND marker, and completeValue then frees
                // the slot that held the object.
                JsonWriter transition(JsonWriter context) {
                    State from = context.state.peek();
                    from.checkTransition(context, this);
                    context.source.append("}");
                    context.state.pop();
                    completeValue(context);
                    return context;
                }
            },
            STRING {
                void checkTransition(JsonWriter context, State to) throws PersisterException {
                    if (VALUE != to) {
                        throwInvalidTransition(this, to);
                    }
                }

                JsonWriter transition(JsonWriter context) {
                    State from = context.state.peek();
                    from.checkTransition(context, this);
                    completeValue(context);
                    return context;
                }
            },
            VALUE {
                // A VALUE slot takes any value or the start of an array or object, but not a field
                // name or another VALUE.
                void checkTransition(JsonWriter context, State to) throws PersisterException {
                    switch (to) {
                        // Closing an array drops the spare slot; without a break, this case falls
                        // through to the shared break.
                        case ARRAY_END:
                            context.state.pop();
                        case ARRAY:
                        case COMPLETE:
                        case NULL:
                        case STRING:
                        case BOOLEAN:
                        case NUMBER:
                        case OBJECT:
                            break;
                        default:
                            throwInvalidTransition(VALUE, to);
                    }
                }

                JsonWriter transition(JsonWriter context) {
                    State from = context.state.peek();
                    from.checkTransition(context, this);
                    context.state.push(VALUE);
                    return context;
                }
            };

            /**
             * The second argument is named after "add" and the first after "schema" in the
             * message.
             */
            void throwInvalidTransition(State from, State to) throws PersisterException {
                throw new PersisterException(String.format("SchemaBuilder: cannot add %s to schema %s", to.name(), from.name()));
            }
            
            abstract void checkTransition(JsonWriter context, State to) throws PersisterException;

            // pops the finished value and, inside an array, prepares the slot for the next element
            void completeValue(JsonWriter context) {
                context.state.pop();
                if (!context.state.isEmpty()) {
                    State priorState = context.state.peek();
                    if (ARRAY == priorState || ARRAY_APPEND == priorState) {
                        VALUE.transition(context);
                    }
                }
            }

            abstract JsonWriter transition(JsonWriter context);
        }

        /**
         * Throws unless the outer value is finished; otherwise returns all text built so far.
         */
        String complete() {
            State.COMPLETE.transition(this);
            return source.toString();
        }

        /**
         * Writes a field whose value goes through normalizeAsJson, so field("type","int") writes
         * "type":"int" and object text is nested raw.
         */
        JsonWriter field(String name, String type) {
            startField(name);
            valueJson(type);
            return this;
        }

        JsonWriter valueNull() {
            State.NULL.transition(this);
            return this;
        }

        /**
         * The state change comes before the text, so any separator written by the transition
         * precedes the literal.
         */
        JsonWriter valueBoolean(boolean value) {
            State.BOOLEAN.transition(this);
            source.append(value ? "true" : "false");
            return this;
        }

        /**
         * Same order as valueBoolean: the normalized text is appended after the state change.
         */
        JsonWriter valueJson(String value) {
            State.STRING.transition(this);
            source.append(normalizeAsJson(value));
            return this;
        }

        JsonWriter valueNumber(Number value) {
            State.NUMBER.transition(this);
            source.append(value.toString());
            return this;
        }

        /**
         * Always quotes the value, unlike valueJson, so JSON text passed here becomes a string.
         */
        JsonWriter valueString(String value) {
            State.STRING.transition(this);
            source.append("\"");
            source.append(value);
            source.append("\"");
            return this;
        }

        /**
         * Legal only where a value is expected, such as after startField or inside another array.
         */
        JsonWriter startArray() {
            return State.ARRAY.transition(this);
        }

        JsonWriter endArray() {
            State.ARRAY_END.transition(this);
            return this;
        }

        JsonWriter startObject() {
            return State.OBJECT.transition(this);
        }

        JsonWriter endObject() {
            State.OBJECT_END.transition(this);
            return this;
        }

        /**
         * Writes the quoted name and colon, then pushes the VALUE slot that the next value call
         * consumes; calling it where no object is open throws.
         */
        JsonWriter startField(String fieldName) {
            State.FIELD.transition(this);
            source.append("\"");
            source.append(fieldName);
            source.append("\":");
            State.VALUE.transition(this);
            return this;
        }
    }
}
