package com.cyvodex.persister;

import com.cyvodex.persister.schemas.RecordSchema;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class RecordSourcesTest {
    private final StandIn standIn = new StandIn();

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

    private Persister persister(String name) throws Exception {
        SchemaManager manager = standIn.manager();
        manager.synchronizeSchema(SchemaBuilder.record().withName(name + "Address").asEmbedded()
                .addField("street", "string").addField("city", "string").complete());
        RecordSchema schema = manager.synchronizeSchema(SchemaBuilder.record().withName(name).addField("name", "string")
                .addField("age", "int").addField("home", SchemaBuilder.embedded(name + "Address")).complete());
        return Persister.createPersister(manager, schema, Persister.INDEX_MODE_DEFAULT);
    }

    private static final String STORED = "=$lb(\"Ann\",34,$lb($lb(\"Main St\",\"Springfield\")))\n";

    @Test
    void everyRecordSourceStoresItsEmbeddedRecord() throws Exception {
        Persister persister = persister("src.Person");
        RecordSchema schema = (RecordSchema) standIn.manager().getSchema("src.Person");
        ObjectNode json = (ObjectNode) new ObjectMapper().readTree(
                "{\"name\":\"Ann\",\"age\":34,\"home\":{\"street\":\"Main St\",\"city\":\"Springfield\"}}");
        persister.insert(new ArrayRecord(new Object[]{"Ann", 34, new Object[]{"Main St", "Springfield"}}, schema));
        persister.insert(new JsonRecord(json, schema));
        persister.insert(new PojoRecord(new Person("Ann", 34, new Address("Main St", "Springfield")), schema));
        persister.insert(CsvRecord::new, Stream.of("Bob,27").map(line -> line.split(",")));
        persister.insert(CsvRecord.getParser(",", schema).apply("Cy,45"));
        assertEquals("^src.PersonD=5\n^src.PersonD(1)" + STORED + "^src.PersonD(2)" + STORED + "^src.PersonD(3)" + STORED
                + "^src.PersonD(4)=$lb(\"Bob\",27,)\n^src.PersonD(5)=$lb(\"Cy\",45,)\n", standIn.list("^src.PersonD"));
    }

    @Test
    void mapRecordWithANestedMapForItsEmbeddedField() throws Exception {
        Persister persister = persister("map.Person");
        persister.insert(Map.<String, Object>of("name", "Ann", "age", 34,
                "home", Map.<String, Object>of("street", "Main St", "city", "Springfield")));
        assertEquals("^map.PersonD=1\n^map.PersonD(1)" + STORED, standIn.list("^map.PersonD"));
    }
}
