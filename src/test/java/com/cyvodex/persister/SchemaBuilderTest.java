/*
 * Checks the JSON text SchemaBuilder produces for three things: record definitions with each field
 * kind, types inferred from values, classes and rows, and index annotations. Most output is parsed
 * with Jackson and compared as trees, so key order inside objects does not affect equality. The
 * infer assertions compare raw strings, where order does matter.
 */
package com.cyvodex.persister;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class SchemaBuilderTest {
    private static final ObjectMapper JSON = new ObjectMapper();
    /** Its generic type is inferred through infer(Type). */
    List<String> names;

    private static JsonNode json(String text) throws Exception {
        return JSON.readTree(text);
    }

    /**
     * Scans the record's fields array for the named field and returns its type node, failing the
     * test when no field has that name.
     */
    private static JsonNode fieldType(JsonNode record, String name) {
        for (JsonNode field : record.get("fields")) {
            if (field.get("name").asText().equals(name)) {
                return field.get("type");
            }
        }
        throw new AssertionError("no field " + name);
    }

    @Test
    void buildARecordWithEveryKindOfField() throws Exception {
        // The dotted name splits into namespace build and name Everything, and the category
        // defaults to persistent. The generic type of the names field, List<String>, becomes an
        // array of strings, and int[][] becomes an array of int arrays.
        JsonNode record = json(SchemaBuilder.record().withName("build.Everything")
                .addField("name", "string")
                .addField("count", Long.class)
                .addField("names", SchemaBuilderTest.class.getDeclaredField("names").getGenericType())
                .addField("grid", int[][].class)
                .addField("tags", SchemaBuilder.array("string"))
                .addField("scores", SchemaBuilder.map("string", "double"))
                .addField("born", SchemaBuilder.date())
                .addField("at", SchemaBuilder.timeMillis())
                .addField("atMicros", SchemaBuilder.timeMicros())
                .addField("seen", SchemaBuilder.timeStampMillis())
                .addField("key", SchemaBuilder.uuid())
                .addField("price", SchemaBuilder.decimal(7, 2))
                .addField("posix", SchemaBuilder.timestampIrisPosix())
                .addField("home", SchemaBuilder.embedded("build.Address"))
                .addField("owner", SchemaBuilder.reference("build.Owner"))
                .addField("span", SchemaBuilder.logical().withLogicalType("duration").withType("long").complete())
                .complete());
        assertEquals("Everything", record.get("name").asText());
        assertEquals("build", record.get("namespace").asText());
        assertEquals("persistent", record.get("category").asText());
        assertEquals(json("\"long\""), fieldType(record, "count"));
        assertEquals(json("{\"type\":\"array\",\"items\":\"string\"}"), fieldType(record, "names"));
        assertEquals(json("{\"type\":\"array\",\"items\":{\"type\":\"array\",\"items\":\"int\"}}"), fieldType(record, "grid"));
        assertEquals(json("{\"type\":\"map\",\"keys\":\"string\",\"values\":\"double\"}"), fieldType(record, "scores"));
        assertEquals(json("{\"logicalType\":\"date\",\"type\":\"int\"}"), fieldType(record, "born"));
        assertEquals("time-millis", fieldType(record, "at").get("logicalType").asText());
        assertEquals(json("{\"logicalType\":\"time-micros\",\"type\":\"long\"}"), fieldType(record, "atMicros"));
        assertEquals("timestamp-millis", fieldType(record, "seen").get("logicalType").asText());
        assertEquals(json("{\"logicalType\":\"uuid\",\"type\":\"string\"}"), fieldType(record, "key"));
        assertEquals(json("{\"type\":\"bytes\",\"logicalType\":\"decimal\",\"precision\":7,\"scale\":2}"), fieldType(record, "price"));
        assertEquals("timestamp-iris-posix", fieldType(record, "posix").get("logicalType").asText());
        // Embedded and reference fields carry the target schema name under value.
        assertEquals("build.Address", fieldType(record, "home").get("value").asText());
        assertEquals("build.Owner", fieldType(record, "owner").get("value").asText());
        assertEquals(json("{\"logicalType\":\"duration\",\"type\":\"long\"}"), fieldType(record, "span"));
    }

    @Test
    void inferFromValuesClassesAndRows() throws Exception {
        // 123.45 gives precision 5 and scale 2. 0.005 has one significant digit but is expected
        // with precision 3 to match its scale of 3. 1E+3, whose scale is -3, is expected with
        // precision 4 and scale 0, the four digits of 1000.
        assertEquals("{\"type\":\"bytes\",\"logicalType\":\"decimal\",\"precision\":5,\"scale\":2}", SchemaBuilder.infer(new BigDecimal("123.45")));
        assertEquals("{\"type\":\"bytes\",\"logicalType\":\"decimal\",\"precision\":3,\"scale\":3}", SchemaBuilder.infer(new BigDecimal("0.005")));
        assertEquals("{\"type\":\"bytes\",\"logicalType\":\"decimal\",\"precision\":4,\"scale\":0}", SchemaBuilder.infer(new BigDecimal("1E+3")));
        // Values are inspected: Long elements give long items, a String-to-Integer map gives
        // string keys and int values, and an empty list falls back to string items.
        assertEquals("{\"type\":\"array\",\"items\":\"long\"}", SchemaBuilder.infer((Object) List.of(1L, 2L)));
        assertEquals("{\"type\":\"map\",\"keys\":\"string\",\"values\":\"int\"}", SchemaBuilder.infer((Object) Map.of("a", 1)));
        assertEquals("{\"type\":\"array\",\"items\":\"string\"}", SchemaBuilder.infer((Object) List.of()));
        // char[] maps to string rather than to an array, byte[][] to an array of bytes and UUID to
        // the uuid logical type; a raw List.class, which has no element type, is refused.
        assertEquals("string", SchemaBuilder.infer(char[].class));
        assertEquals("{\"type\":\"array\",\"items\":\"bytes\"}", SchemaBuilder.infer(byte[][].class));
        assertEquals("{\"logicalType\":\"uuid\",\"type\":\"string\"}", SchemaBuilder.infer(UUID.class));
        assertThrows(PersisterException.class, () -> SchemaBuilder.infer(List.class));

        // A row becomes a record whose columns are named c0, c1, c2 with types taken from each
        // value; an empty row gives null, and without a name the namespace is User.
        JsonNode row = json(SchemaBuilder.infer(new Object[]{"Ann", 34, 1.5}, "infer.Row"));
        assertEquals(json("[{\"name\":\"c0\",\"type\":\"string\"},{\"name\":\"c1\",\"type\":\"int\"},{\"name\":\"c2\",\"type\":\"double\"}]"), row.get("fields"));
        assertNull(SchemaBuilder.infer(new Object[0], "infer.Empty"));
        assertTrue(SchemaBuilder.infer(new Object[]{1L}).contains("\"namespace\":\"User\""));
    }

    /**
     * addId writes a key with idkey true and isUnique sets unique. Primary, marked both primary
     * key and unique, shows only primaryKey in the output. addExtent writes a bitmap extent with
     * no properties, and completing with no indices throws.
     */
    @Test
    void indexAnnotations() throws Exception {
        JsonNode annotations = json(SchemaBuilder.indexes()
                .addId("IdKey", "code")
                .addIndex("NameIndex", "name")
                .addIndex(SchemaBuilder.index("Pair").on("a").on("b").isUnique())
                .addIndex(SchemaBuilder.index("Primary").on("c").isPrimaryKey().isUnique())
                .addExtent("Extent", SchemaBuilder.IndexType.BITMAP)
                .complete());
        JsonNode indices = annotations.get("indices");
        assertEquals(json("{\"name\":\"IdKey\",\"type\":\"key\",\"idkey\":true,\"properties\":[\"code\"]}"), indices.get(0));
        assertEquals(json("{\"name\":\"NameIndex\",\"type\":\"index\",\"properties\":[\"name\"]}"), indices.get(1));
        assertEquals(json("{\"name\":\"Pair\",\"type\":\"index\",\"unique\":true,\"properties\":[\"a\",\"b\"]}"), indices.get(2));
        assertEquals(json("{\"name\":\"Primary\",\"type\":\"index\",\"primaryKey\":true,\"properties\":[\"c\"]}"), indices.get(3));
        assertEquals(json("{\"name\":\"Extent\",\"type\":\"bitmap\",\"extent\":true}"), indices.get(4));
        assertThrows(PersisterException.class, () -> SchemaBuilder.indexes().complete());
    }
}
