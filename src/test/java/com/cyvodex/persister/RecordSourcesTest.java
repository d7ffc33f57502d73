/*
 * Checks that each kind of Record (array, JSON, POJO, CSV and map) stores the same $lb layout,
 * including an embedded record. It also checks that values are converted to the field's type on
 * the way in. The typed-read test uses parsed schemas only and reads values back without storing
 * them.
 */
package com.cyvodex.persister;

import com.cyvodex.persister.schemas.RecordSchema;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class RecordSourcesTest {
    private final StandIn standIn = new StandIn();

    /**
     * Field names match those of the embedded schema, street and city.
     */
    static class Address {
        String street;
        String city;

        Address(String street, String city) {
            this.street = street;
            this.city = city;
        }
    }

    static class Person {
        String name;
        int age;
        Address home;

        Person(String name, int age, Address home) {
            this.name = name;
            this.age = age;
            this.home = home;
        }
    }

    /**
     * Field d is an int where num.Reading declares double, and s an int where it declares short;
     * the Timestamp at is read only in typedReadsFollowTheSchema.
     */
    static class Reading {
        int d = 1;
        double f = 1.5;
        int s = 7;
        Timestamp at = Timestamp.valueOf("2024-01-02 10:15:00");
    }

    /**
     * The embedded schema is registered first, under the name plus "Address", so the parent's
     * embedded field can refer to it.
     */
    private Persister persister(String name) throws Exception {
        SchemaManager manager = standIn.manager();
        manager.synchronizeSchema(SchemaBuilder.record().withName(name + "Address").asEmbedded()
                .addField("street", "string").addField("city", "string").complete());
        RecordSchema schema = manager.synchronizeSchema(SchemaBuilder.record().withName(name).addField("name", "string")
                .addField("age", "int").addField("home", SchemaBuilder.embedded(name + "Address")).complete());
        return Persister.createPersister(manager, schema, Persister.INDEX_MODE_DEFAULT);
    }

    /**
     * The embedded record is wrapped twice, as $lb($lb(street, city)), inside the parent's list.
     */
    private static final String STORED = "=$lb(\"Ann\",34,$lb($lb(\"Main St\",\"Springfield\")))\n";

    @Test
    void everyRecordSourceStoresItsEmbeddedRecord() throws Exception {
        Persister persister = persister("src.Person");
        RecordSchema schema = (RecordSchema) standIn.manager().getSchema("src.Person");
        ObjectNode json = (ObjectNode) new ObjectMapper().readTree(
                "{\"name\":\"Ann\",\"age\":34,\"home\":{\"street\":\"Main St\",\"city\":\"Springfield\"}}");
        // In an ArrayRecord the embedded value is a nested Object array in the embedded field
        // order.
        persister.insert(new ArrayRecord(new Object[]{"Ann", 34, new Object[]{"Main St", "Springfield"}}, schema));
        persister.insert(new JsonRecord(json, schema));
        persister.insert(new PojoRecord(new Person("Ann", 34, new Address("Main St", "Springfield")), schema));
        // The CSV lines carry only name and age, so the home position is stored empty, which gives
        // the trailing comma in $lb("Bob",27,).
        persister.insert(CsvRecord::new, Stream.of("Bob,27").map(line -> line.split(",")));
        persister.insert(CsvRecord.getParser(",", schema).apply("Cy,45"));
        assertEquals("^src.PersonD=5\n^src.PersonD(1)" + STORED + "^src.PersonD(2)" + STORED + "^src.PersonD(3)" + STORED
                + "^src.PersonD(4)=$lb(\"Bob\",27,)\n^src.PersonD(5)=$lb(\"Cy\",45,)\n", standIn.list("^src.PersonD"));
    }

    @Test
    void mapRecordWithANestedMapForItsEmbeddedField() throws Exception {
        Persister persister = persister("map.Person");
        // A nested map fills the embedded field and produces the same STORED layout as the other
        // sources.
        persister.insert(Map.<String, Object>of("name", "Ann", "age", 34,
                "home", Map.<String, Object>of("street", "Main St", "city", "Springfield")));
        assertEquals("^map.PersonD=1\n^map.PersonD(1)" + STORED, standIn.list("^map.PersonD"));
    }

    @Test
    void jsonNullIsStoredAsNull() throws Exception {
        Persister persister = persister("nul.Person");
        RecordSchema schema = (RecordSchema) standIn.manager().getSchema("nul.Person");
        JsonRecord record = new JsonRecord((ObjectNode) new ObjectMapper().readTree("{\"name\":null,\"age\":34}"), schema);
        // A JSON null is reported as null at position 0 and stored as an empty first element; the
        // absent home is stored empty too.
        assertTrue(record.isNullAt(0));
        persister.insert(record);
        assertEquals("^nul.PersonD=1\n^nul.PersonD(1)=$lb(,34,)\n", standIn.list("^nul.PersonD"));
    }

    @Test
    void numbersOfAnotherWidthAreConvertedToTheFieldType() throws Exception {
        SchemaManager manager = standIn.manager();
        RecordSchema schema = manager.synchronizeSchema(SchemaBuilder.record().withName("num.Reading").addField("d", "double")
                .addField("f", "float").addField("s", "short").complete());
        Persister persister = Persister.createPersister(manager, schema, Persister.INDEX_MODE_DEFAULT);
        // A map holding int 1, double 1.5 and int 7 is stored as 1.0, 1.5 and 7 in the double,
        // float and short fields; the POJO's int d gives the same 1.0.
        persister.insert(Map.<String, Object>of("d", 1, "f", 1.5, "s", 7));
        persister.insert(new PojoRecord(new Reading(), schema));
        assertEquals("^num.ReadingD=2\n^num.ReadingD(1)=$lb(1.0,1.5,7)\n^num.ReadingD(2)=$lb(1.0,1.5,7)\n", standIn.list("^num.ReadingD"));
    }

    @Test
    void typedReadsFollowTheSchema() throws Exception {
        SchemaManager manager = standIn.manager();
        RecordSchema schema = (RecordSchema) manager.parseSchema(SchemaBuilder.record().withName("typed.Row").addField("age", "int")
                .addField("tags", SchemaBuilder.array("string")).addField("price", "string").addField("at", "string").complete());
        // Switching at to SQL_TIMESTAMP makes a CSV read parse its string into a Timestamp.
        schema.getField("at").setTypeCode(TypeCode.SQL_TIMESTAMP);
        JsonRecord json = new JsonRecord((ObjectNode) new ObjectMapper().readTree("{\"age\":34,\"tags\":[\"a\",\"b\"],\"price\":\"1.25\"}"), schema);
        // getAs, getSet and getDecimal convert from the JSON types: an int, an array turned into a
        // set, and the string "1.25" parsed as a BigDecimal.
        assertEquals(34, (Integer) json.getAs("age"));
        assertEquals(Set.of("a", "b"), json.getSet("tags"));
        assertEquals(new BigDecimal("1.25"), json.getDecimal("price"));

        Timestamp at = Timestamp.valueOf("2024-01-02 10:15:00");
        assertEquals(at, new CsvRecord(new String[]{"34", "", "", "2024-01-02 10:15:00"}, schema).get(3));
        // The trailing columns are empty, so position 3 is null and getString returns null rather
        // than an empty string.
        CsvRecord shortLine = CsvRecord.getParser(",", schema).apply("34,,,");
        assertTrue(shortLine.isNullAt(3));
        assertNull(shortLine.getString(3));

        // A timestamp-millis field parses the same text into a Timestamp from CSV and from JSON; a
        // POJO's Timestamp field is read once the type code is set to SQL_TIMESTAMP.
        RecordSchema reading = (RecordSchema) manager.parseSchema(SchemaBuilder.record().withName("typed.Reading")
                .addField("at", SchemaBuilder.timeStampMillis()).complete());
        assertEquals(at, CsvRecord.getParser(",", reading).apply("2024-01-02 10:15:00").get(0));
        assertEquals(at, new JsonRecord((ObjectNode) new ObjectMapper().readTree("{\"at\":\"2024-01-02 10:15:00\"}"), reading).get(0));
        reading.getField("at").setTypeCode(TypeCode.SQL_TIMESTAMP);
        assertEquals(at, new PojoRecord(new Reading(), reading).get(0));
    }
}
