/*
 * Serializes records into nested ListWriter lists, following an IrisSerialization layout whose
 * category is PERSISTENT or EMBEDDED. The writeToQueue and write overloads wrap each map or array
 * in a MapRecord or ArrayRecord that they reuse, choose writePersistent or writeRecord by
 * category, and pass each finished buffer to a blocking queue or a PersisterBuffer. Field values
 * are read through the Mapper, and writeValue dispatches them by schema to writers for primitives,
 * collections, maps and logical types, which recurse for nested values. Nested lists use buffers
 * borrowed from the PersisterBuffer pool, which go back to the pool once their contents are set
 * into the parent. References and embedded objects are written by a new IrisWriter built from the
 * referenced schema's cached serialization.
 */
package com.cyvodex.persister;

import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.persister.schemas.ArraySchema;
import com.cyvodex.persister.schemas.EmbeddedSchema;
import com.cyvodex.persister.schemas.EnumSchema;
import com.cyvodex.persister.schemas.LogicalSchema;
import com.cyvodex.persister.schemas.MapSchema;
import com.cyvodex.persister.schemas.PrimitiveSchema;
import com.cyvodex.persister.schemas.RecordField;
import com.cyvodex.persister.schemas.RecordSchema;
import com.cyvodex.persister.schemas.ReferenceSchema;
import com.cyvodex.persister.schemas.Schema;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * An instance keeps one mapper and one serialization for its whole life, so every call on it
 * writes with the same target type and serial maps.
 */
class IrisWriter {

    private static final long TWO_SIXTY         = 1152921504606846976L;      // 2pow60
    /**
     * Mask ANDed with negative microsecond counts in writeTimestampIrisPosixValue; non-negative
     * counts are ORed with TWO_SIXTY instead.
     */
    private static final long TWO_SIXTY_NEG_REV = 0x9fffffffffffffffL;
    /**
     * Inclusive bounds on the encoded timestamp; writeTimestampIrisPosixValue rejects any value
     * outside them with a PersisterException.
     */
    private static final long POSIX_MAXVAL      = 1406323805406846975L;
    private static final long POSIX_MINVAL      = -6979664624441081856L;

    Mapper mapper;
    /**
     * Every single-map writeToQueue call reuses this wrapper and replaces its data each time, so
     * no record object is allocated per call.
     */
    MapRecord mapRecord;
    IrisSerialization serialization;
    IrisSerialization.SerialSchema[] serialMaps;

    IrisWriter(Mapper mapper, IrisSerialization serialization) {
        this.mapper = mapper;
        this.serialization = serialization;
        // Every write path loops over or indexes these maps, so the constructor rejects a null or
        // empty array here instead of failing later.
        serialMaps = serialization.getSerialMaps();
        if (serialMaps == null || serialMaps.length == 0) {
            throw new PersisterException(PersisterMessage.OBJECT_WRITER_EMPTY_SERIAL_MAPS);
        }
        mapRecord = new MapRecord(new HashMap<String, Object>(), mapper.getTargetType());
    }

    /**
     * Each record gets a new ListWriter, not a pooled one, because the buffer is put on the queue
     * and never cleared or reused here. If the category is neither PERSISTENT nor EMBEDDED,
     * nothing is queued.
     */
    void writeToQueue(Map<String, Object> object, LinkedBlockingQueue<ListWriter> queue)
    throws InterruptedException {
        ListWriter recordBuffer;

        if (serialization.category == IrisSerialization.Category.PERSISTENT) {
            recordBuffer = new ListWriter(1000, null);
            mapRecord.data = object;
            writePersistent(mapRecord, recordBuffer);
            queue.put(recordBuffer);
        }
        else if (serialization.category == IrisSerialization.Category.EMBEDDED) {
            mapRecord.data = object;
            recordBuffer = new ListWriter(1000, null);
            writeRecord(mapRecord, recordBuffer);
            queue.put(recordBuffer);
        }
    }

    /**
     * Uses object[0] to build the wrapper, so an empty array throws ArrayIndexOutOfBoundsException
     * before anything is queued. put blocks while the queue is full, and it throws
     * InterruptedException if the thread is interrupted; records put before that stay queued.
     */
    void writeToQueue(Map<String, Object>[] object, LinkedBlockingQueue<ListWriter> queue)
    throws InterruptedException {
        RecordSchema recSchema = mapper.getTargetType();
        ListWriter recordBuffer;
        int batchsize = object.length;

        MapRecord mapRecord = new MapRecord(object[0], recSchema);
        if (serialization.category == IrisSerialization.Category.PERSISTENT) {
            for (int i = 0; i < batchsize; i++) {
                mapRecord.data = object[i];
                recordBuffer = new ListWriter(1000, null);
                writePersistent(mapRecord, recordBuffer);
                queue.put(recordBuffer);
            }
        }
        else if (serialization.category == IrisSerialization.Category.EMBEDDED) {
            for (int i = 0; i < batchsize; i++) {
                mapRecord.data = object[i];
                recordBuffer = new ListWriter(1000, null);
                writeRecord(mapRecord, recordBuffer);
                queue.put(recordBuffer);
            }
        }
    }

    /**
     * One pooled buffer serves the whole batch. After each record is added to pBuffer the buffer
     * is cleared, so the next record starts from an empty list. The buffer goes back to the pool
     * only after the loop.
     */
    void write(Record[] object, PersisterBuffer pBuffer) {
        ListWriter recordBuffer = PersisterBuffer.getListWriter();
        if (serialization.category == IrisSerialization.Category.PERSISTENT) {
            for (Record datum: object) {
                writePersistent(datum, recordBuffer);
                pBuffer.add(recordBuffer);
                recordBuffer.clearList();
            }
        }
        else if (serialization.category == IrisSerialization.Category.EMBEDDED) {
            for (Record datum: object) {
                writeRecord(datum, recordBuffer);
                pBuffer.add(recordBuffer);
                recordBuffer.clearList();
            }
        }
        PersisterBuffer.recycleListWriter(recordBuffer);
    }

    void write(List<Record> object, PersisterBuffer pBuffer) {
        ListWriter recordBuffer = PersisterBuffer.getListWriter();
        if (serialization.category == IrisSerialization.Category.PERSISTENT) {
            for (Record datum: object) {
                writePersistent(datum, recordBuffer);
                pBuffer.add(recordBuffer);
                recordBuffer.clearList();
            }
        }
        else if (serialization.category == IrisSerialization.Category.EMBEDDED) {
            for (Record datum: object) {
                writeRecord(datum, recordBuffer);
                pBuffer.add(recordBuffer);
                recordBuffer.clearList();
            }
        }
        PersisterBuffer.recycleListWriter(recordBuffer);
    }

    /**
     * The single MapRecord is repointed at each map in turn. object[0] is read up front, so an
     * empty array throws ArrayIndexOutOfBoundsException.
     */
    void write(Map<String, Object>[] object, PersisterBuffer pBuffer) {
        RecordSchema recSchema = mapper.getTargetType();
        ListWriter recordBuffer = PersisterBuffer.getListWriter();
        int batchsize = object.length;

        MapRecord mapRecord = new MapRecord(object[0], recSchema);
        if (serialization.category == IrisSerialization.Category.PERSISTENT) {
            for (int i = 0; i < batchsize; i++) {
                mapRecord.data = object[i];
                writePersistent(mapRecord, recordBuffer);
                pBuffer.add(recordBuffer);
                recordBuffer.clearList();
            }
        }
        else if (serialization.category == IrisSerialization.Category.EMBEDDED) {
            for (int i = 0; i < batchsize; i++) {
                mapRecord.data = object[i];
                writeRecord(mapRecord, recordBuffer);
                pBuffer.add(recordBuffer);
                recordBuffer.clearList();
            }
        }
        PersisterBuffer.recycleListWriter(recordBuffer);
    }

    /**
     * Same as the map batch, but each row is an Object[] wrapped in one reused ArrayRecord; an
     * empty outer array throws ArrayIndexOutOfBoundsException.
     */
    void write(Object[][] object, PersisterBuffer pBuffer) {
        RecordSchema recSchema = mapper.getTargetType();
        ListWriter recordBuffer = PersisterBuffer.getListWriter();
        int batchsize = object.length;

        ArrayRecord arrayRecord = new ArrayRecord(object[0], recSchema);
        if (serialization.category == IrisSerialization.Category.PERSISTENT) {
            for (int i = 0; i < batchsize; i++) {
                arrayRecord.data = object[i];
                writePersistent(arrayRecord, recordBuffer);
                pBuffer.add(recordBuffer);
                recordBuffer.clearList();
            }
        }
        else if (serialization.category == IrisSerialization.Category.EMBEDDED) {
            for (int i = 0; i < batchsize; i++) {
                arrayRecord.data = object[i];
                writeRecord(arrayRecord, recordBuffer);
                pBuffer.add(recordBuffer);
                recordBuffer.clearList();
            }
        }
        PersisterBuffer.recycleListWriter(recordBuffer);
    }

    void write(Object object, ListWriter recordBuffer) {
        if (serialization.category == IrisSerialization.Category.PERSISTENT)
            writePersistent(object, recordBuffer);
        else if (serialization.category == IrisSerialization.Category.EMBEDDED)
            writeRecord(object, recordBuffer);
    }

    /**
     * Builds a new writer on each call, so the constructor's empty-serial-maps check runs against
     * the serialization passed in; reference and embedded values are written through this.
     */
    static void write(Object object, ListWriter recordBuffer, Mapper mapper, IrisSerialization serialization) {
        (new IrisWriter(mapper, serialization)).write(object, recordBuffer);
    }

    /**
     * With exactly one serial map and a generated id key, the record is written flat with no
     * subscripts. Otherwise the layout is the non-generated key fields, then for each subscript a
     * subscript value followed by a nested list of that subscript's serial map.
     */
    void writePersistent(Object object, ListWriter recordBuffer) {
        if ((serialMaps.length == 1) && (serialization.idKey != null) && serialization.idKey.isGenerated) {
            writeSerial(object, recordBuffer, serialMaps[0]);
        }
        else {
            // Reached whenever the flat case does not apply, so a multi-map or non-generated
            // layout must define at least one id key field.
            if ((serialization.idKey == null) || (serialization.idKey.fields.size() == 0))
                throw new PersisterException(PersisterMessage.SCHEMA_PERSISTENT_NO_ID);
            ListWriter serialBuffer = PersisterBuffer.getListWriter();

            // Write IDKEY data unless generated
            if (!serialization.idKey.isGenerated)
                writeKeySerial(object, recordBuffer, serialization.idKey);

            // Write subscript-specific record data
            for (String subscript: serialization.subscriptIndex.keySet()) {
                // The nested buffer is cleared at the top of each pass because it is shared across
                // subscripts; leftovers would otherwise leak into the next entry.
                serialBuffer.clearList();

                try {
                    // Both a null key and the literal text "null" are written as a null entry, and
                    // so is a subscript whose set call throws SQLException.
                    if ((subscript == null) || (subscript.equals("null")))
                        recordBuffer.setNull();
                    else
                        recordBuffer.set(subscript);
                }
                catch (SQLException e) {
                    recordBuffer.setNull();
                }

                // subscriptIndex maps each subscript to the position of its serial map in
                // serialMaps.
                writeSerial(object, serialBuffer, serialMaps[serialization.subscriptIndex.get(subscript)]);
                recordBuffer.set(serialBuffer);
            }
            PersisterBuffer.recycleListWriter(serialBuffer);
        }
    }

    /**
     * Writes one nested list per serial map into vList, in array order; one pooled buffer is
     * cleared and reused for each map.
     */
    void writeRecord(Object object, ListWriter vList) {
        ListWriter recordList = PersisterBuffer.getListWriter();
        for (IrisSerialization.SerialSchema serial: serialMaps) {
            recordList.clearList();
            writeSerial(object, recordList, serial);
            vList.set(recordList);
        }
        PersisterBuffer.recycleListWriter(recordList);
    }

    /**
     * An IllegalArgumentException from any field is turned into a PersisterException. Fields are
     * written in serial.fields order, and a failure leaves the fields before it already in vList.
     */
    void writeSerial(Object object, ListWriter vList, IrisSerialization.SerialSchema serial) {
        try {
            for (RecordField field: serial.fields)
                writeField(object, vList, field);
        }
        catch (IllegalArgumentException e) {
            throw new PersisterException(e);
        }
    }

    void writeKeySerial(Object object, ListWriter vList, IrisSerialization.KeySerialSchema serial) {
        Object[] valArray;

        // The key array is only checked for null here; the key fields themselves are then read
        // again one by one through writeField.
        valArray = mapper.getKeyValueAsArray(object, serial);
        if (valArray == null)
            throw new PersisterException(PersisterMessage.STORE_NULL_ID);

        if (! serial.isGenerated) {
            try {
                for (RecordField field: serial.fields) {
                    // Generated key fields are skipped, so the key entries hold only
                    // caller-supplied values.
                    if (! field.isGenerated)
                        writeField(object, vList, field);
                }
            }
            catch (IllegalArgumentException e) {
                throw new PersisterException(e);
            }
        }
    }

    void writeField(Object object, ListWriter vList, RecordField field) {
        // A generated field always writes its defaultValue through writePrimitive, whatever the
        // schema type, and the object is not consulted.
        if (field.isGenerated)
            writePrimitive(field.defaultValue, vList, field.schema);
        else
            writeValue(mapper.getFieldValue(object, field), vList, mapper, field.schema, field.name);
    }

    /**
     * Any exception, including a PersisterException from a nested write, is wrapped in a new
     * PersisterException, so a deep failure arrives as several nested layers.
     */
    void writeValue(Object value, ListWriter vList, Mapper fMapper, Schema schema, String fieldname) {
        try {
            if (schema instanceof PrimitiveSchema)
                writePrimitive(value, vList, schema);
            else switch (schema.type) {
              case ENUM:
                writePrimitive(value, vList, schema);
                break;
              case RECORD:
              case ARRAY:
                // RECORD shares this branch and is cast to ArraySchema.
                writeArrayValue(value, vList, fMapper, (ArraySchema) schema, fieldname);
                break;
              case MAP:
                writeMapValue(value, vList, fMapper, (MapSchema) schema, fieldname);
                break;
              case LOGICAL:
                writeLogicalValue(value, vList, fMapper, (LogicalSchema) schema, fieldname);
                break;
              default:
                break;
            }
        }
        catch (Exception e) {
            throw new PersisterException(e);
        }
    }

    /**
     * Null writes one null entry. A Collection becomes a single nested list: each element is
     * written with the item schema and the field's own mapper, and a null fieldname is passed down
     * for the elements.
     */
    void writeArrayValue(Object value, ListWriter vList, Mapper fMapper, ArraySchema schema, String fieldname) {
        if (value == null) {
            vList.setNull();
            return;
        }

        if (value instanceof java.lang.reflect.Array) {
            System.out.println("we have an Array!");
        }
        else if (value instanceof Collection<?>) {
            ListWriter buffer = PersisterBuffer.getListWriter();
            // Elements are mapped with the mapper for this field, not with the parent's mapper.
            Mapper aMapper = fMapper.getFieldMapper(fieldname);

            Collection<?> array = (Collection<?>) value;
            for (Object arrElement: array) {
                writeValue(arrElement, buffer, aMapper, schema.itemsSchema, null);
            }
            vList.set(buffer);
            PersisterBuffer.recycleListWriter(buffer);
        }
    }

    /**
     * java.sql.Date extends java.util.Date, so it must be tested first to reach setH; any other
     * type that is not a java.util.Date fails the cast with ClassCastException.
     */
    static void writeDateValue(Object value, ListWriter vList, Mapper fMapper, LogicalSchema schema)
    throws SQLException {
        if (value == null)
            vList.setNull();
        else if (value instanceof java.sql.Date)
            vList.setH((java.sql.Date) value);
        else
            vList.set((java.util.Date) value);
    }

    /**
     * Enum constants are written by name(), e.g. a constant RED becomes "RED"; any other non-null
     * value must already be a String or the cast throws.
     */
    static void writeEnumValue(Object value, ListWriter vList, Mapper fMapper, EnumSchema schema)
    throws SQLException {
        if (value == null)
            vList.setNull();
        else if (value instanceof java.lang.Enum)
            vList.set(((Enum<?>) value).name());
        else {
            vList.set((String) value);
        }
    }

    /**
     * The catch turns any failure into a PersisterException that carries only the logical type,
     * field name and message text, not the original exception as a cause.
     */
    void writeLogicalValue(Object value, ListWriter vList, Mapper fMapper, LogicalSchema schema, String fieldname) {
        Mapper lMapper;

        try {
            switch (schema.getLogicalType()) {
              case LogicalSchema.LOGICAL_TYPE_DATE:
                writeDateValue(value, vList, fMapper, schema);
                break;
              case LogicalSchema.LOGICAL_TYPE_TIME_MILLIS:
              case LogicalSchema.LOGICAL_TYPE_TIME_MICROS:
                // Time values must be java.sql.Time; millisecond and microsecond precision are
                // written the same way.
                if (value == null)
                    vList.setNull();
                else
                    vList.setH((java.sql.Time) value);
                break;
              case LogicalSchema.LOGICAL_TYPE_TIMESTAMP_MILLIS:
              case LogicalSchema.LOGICAL_TYPE_TIMESTAMP_MICROS:
                if (value == null)
                    vList.setNull();
                else
                    vList.set((java.sql.Timestamp) value);
                break;
              case LogicalSchema.LOGICAL_TYPE_TIMESTAMP_IRIS_POSIX:
                writeTimestampIrisPosixValue(value, vList);
                break;
              case LogicalSchema.LOGICAL_TYPE_UUID:
                if (value == null)
                    vList.setNull();
                else
                    vList.set((java.util.UUID) value);
                break;
              case LogicalSchema.LOGICAL_TYPE_DECIMAL:
                // Decimals are written as their toString text, so a BigDecimal of 1.50 is stored
                // as "1.50".
                if (value == null)
                    vList.setNull();
                else
                    vList.set(value.toString());
                break;
              case LogicalSchema.LOGICAL_TYPE_IRIS_EMBEDDED:
                // Embedded objects use the field's own mapper, while references below keep the
                // parent mapper.
                lMapper = fMapper.getFieldMapper(fieldname);
                writeEmbeddedValue(value, vList, lMapper, (EmbeddedSchema) schema);
                break;
              case LogicalSchema.LOGICAL_TYPE_IRIS_REFERENCE:
                writeReferenceValue(value, vList, fMapper, (ReferenceSchema) schema);
                break;
              case LogicalSchema.LOGICAL_TYPE_DURATION:
              // Durations and any unlisted logical type are written through the underlying schema,
              // with a null fieldname.
              default:
                writeValue(value, vList, fMapper, schema.getUnderlyingType(), null);
            }
        }
        catch (Exception e) {
            throw new PersisterException("LogicalType = " + schema.getLogicalType() + ", context = " + fieldname + ", error: " + e.getMessage());
        }
    }

    /**
     * Accepts a String in Timestamp.valueOf format, a Double of seconds, a Long or Integer of
     * milliseconds, a Timestamp or an Instant. It shifts the result into local time and encodes
     * the count of microseconds against TWO_SIXTY before range-checking it.
     */
    void writeTimestampIrisPosixValue(Object value, ListWriter vList) {

        java.sql.Timestamp tsvalue;
        long sysMillis, isoMillis, offMillis, idx;
        int nanos;

        if (value == null) {
            vList.setNull();
            return;
        }
        if (value instanceof java.lang.String) {
            tsvalue = java.sql.Timestamp.valueOf((String) value);
        }
        else if (value instanceof java.lang.Double) {
            // Seconds are scaled to milliseconds and truncated, e.g. 1.2345 becomes 1234 ms.
            tsvalue = new java.sql.Timestamp((long) ((Double) value * 1.0e3));
        }
        else if (value instanceof java.lang.Long) {
            tsvalue = new java.sql.Timestamp((Long) value);
        }
        else if (value instanceof java.lang.Integer) {
            tsvalue = new java.sql.Timestamp((Integer) value);
        }
        else if (value instanceof java.sql.Timestamp) {
            tsvalue = (java.sql.Timestamp) value;
        }
        else if (value instanceof java.time.Instant) {
            tsvalue = java.sql.Timestamp.from((java.time.Instant) value);
        }
        else {
            throw new PersisterException("Expected java.sql.Timestamp; received " + value.getClass());
        }
        sysMillis  = tsvalue.getTime();
        nanos      = tsvalue.getNanos();
        // The default zone's offset is looked up at the instant already shifted by the offset at
        // sysMillis, so it is the offset in force at the resulting local time.
        offMillis  = java.util.TimeZone.getDefault().getOffset(sysMillis + java.util.TimeZone.getDefault().getOffset(sysMillis));
        // Despite the name, this holds microseconds: local milliseconds times 1000.
        isoMillis  = (sysMillis + offMillis) * 1000;

        // Adds the sub-millisecond part that getTime drops. For nanos 123456789, getTime already
        // holds 123 ms and the remainder 456789 ns adds 456 µs.
        if ((nanos > 0) && (nanos != (nanos / 1_000_000 * 1_000_000))) {
            isoMillis += (nanos - nanos / 1_000_000 * 1_000_000) / 1_000;
        }

        // Example with a UTC default zone and 1000 ms: isoMillis is 1000000, and ORing it with
        // TWO_SIXTY gives 1152921504607846976, which is inside both bounds.
        if (isoMillis < 0)
            idx = isoMillis & TWO_SIXTY_NEG_REV;
        else
            idx = isoMillis | TWO_SIXTY;

        if ((idx <= POSIX_MAXVAL) && (idx >= POSIX_MINVAL)) {
            try {
                vList.set(idx);
            }
            catch (SQLException ex) {
                throw new PersisterException(ex.getMessage());
            }
        }
        else {
            throw new PersisterException("value " + value + " is out of range for the %PosixTime type");
        }
    }

    /**
     * Null writes one null entry. A Map becomes one nested list with an entry per key, and each
     * entry is itself a two-item list of key then value. An empty map writes an empty nested list.
     */
    void writeMapValue(Object value, ListWriter vList, Mapper fMapper, MapSchema schema, String fieldname) {
        if (value == null) {
            vList.setNull();
            return;
        }

        if (value instanceof Map<?, ?>) {
            Map<?, ?> map = (Map<?, ?>) value;
            ListWriter tupList = PersisterBuffer.getListWriter();
            ListWriter mapList = PersisterBuffer.getListWriter();
            Schema kSchema = schema.getKeySchema();
            Schema vSchema = schema.getValuesSchema();
            Mapper mapMapper = fMapper.getFieldMapper(fieldname);

            // Entries follow the map's own keySet iteration order.
            for (Object key: map.keySet()) {
                writeValue(key, tupList, mapMapper, kSchema, fieldname);
                writeValue(map.get(key), tupList, mapMapper, vSchema, fieldname);
                mapList.set(tupList);
                // The pair buffer is cleared after being set into mapList, so each pair holds
                // exactly one key and one value.
                tupList.clearList();
            }

            vList.set(mapList);
            PersisterBuffer.recycleListWriter(tupList);
            PersisterBuffer.recycleListWriter(mapList);
        }
    }

    void writePrimitive(Object value, ListWriter vList, Schema schema) {
        try {
            if (value == null) {
                vList.setNull();
                return;
            }

            // The non-string cases cast to the exact boxed type, so an Integer for a LONG schema
            // throws ClassCastException, which the catch wraps in a PersisterException.
            switch (schema.getTypeCode()) {
              case STRING:
                try {
                    vList.set((String) value);
                }
                catch (ClassCastException ce) {
                    // Non-String values fall back to their text, e.g. Integer 42 becomes "42".
                    vList.set(value.toString());
                }
                break;
              case INT:
                vList.set((Integer) value);
                break;
              case LONG:
                vList.set((Long) value);
                break;
              case DOUBLE:
                vList.set((Double) value);
                break;
              case FLOAT:
                vList.set((Float) value);
                break;
              case SHORT:
                vList.set((Short) value);
                break;
              case BOOLEAN:
                vList.set((Boolean) value);
                break;
              case BYTE:
                vList.set((Byte) value);
                break;
              default:
                // The only default type handled is Character, written as a one-character string.
                if (value instanceof Character)
                    vList.set(Character.toString((Character) value));
            }
        }
        catch (Exception ex) {
            throw new PersisterException(ex);
        }
    }

    /**
     * Serializes the referenced object with its schema's cached serialization and the parent
     * mapper. Without OID format its entries go straight into vList; with OID format they are
     * wrapped in one nested list that ends with a null entry.
     */
    void writeReferenceValue(Object value, ListWriter vList, Mapper fMapper, ReferenceSchema schema) {
        // The value is not checked for null here before it is handed to the referenced
        // serialization.
        Schema recSchema = MapperBuilder.getElementSchema(schema.getReferencedSchema());
        IrisSerialization entitySerial = IrisSerialization.getCachedSerialization(recSchema);

        if (! schema.isOidFormat())
            write(value, vList, fMapper, entitySerial);
        else {
            ListWriter buffer = PersisterBuffer.getListWriter();
            write(value, buffer, fMapper, entitySerial);
            buffer.setNull();

            vList.set(buffer);
            PersisterBuffer.recycleListWriter(buffer);
        }
    }

    /**
     * Null writes one null entry. Unlike a reference, an embedded object is always nested as its
     * own list, and OID format adds an outer list holding that list and a trailing null.
     */
    void writeEmbeddedValue(Object value, ListWriter vList, Mapper fMapper, EmbeddedSchema schema) {
        if (value == null) {
            vList.setNull();
            return;
        }

        Schema recSchema = MapperBuilder.getElementSchema(schema.getReferencedSchema());
        IrisSerialization entitySerial = IrisSerialization.getCachedSerialization(recSchema);
        ListWriter buffer = PersisterBuffer.getListWriter();

        // The object is written into its own buffer first so that it can be nested, or wrapped for
        // OID format, as a single entry of vList.
        write(value, buffer, fMapper, entitySerial);
        if (! schema.isOidFormat()) {
            vList.set(buffer);
        }
        else {
            ListWriter altbuffer = PersisterBuffer.getListWriter();
            altbuffer.set(buffer);
            altbuffer.setNull();
            vList.set(altbuffer);
            PersisterBuffer.recycleListWriter(altbuffer);
        }
        PersisterBuffer.recycleListWriter(buffer);
    }
}
