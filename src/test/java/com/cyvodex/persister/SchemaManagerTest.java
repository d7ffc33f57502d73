/*
 * Checks how SchemaManager connects, parses JSON schemas, synchronizes records into the
 * namespace's registry and answers questions about them afterwards. Connecting must fail for
 * protocol 60 or for a user without %Native_ClassExecution. Parsed schemas must print back to the
 * same JSON. Synchronized records must keep their embedded, reference, self and super links. The
 * registry must then report classes, tables, indices, lookups of missing names and deletion. Most
 * read-backs use a second manager from StandIn, so they see only what reached the namespace's
 * server and nothing held by the first manager.
 */
package com.cyvodex.persister;

import com.cyvodex.jdbc.IRIS;
import com.cyvodex.persister.schemas.ArraySchema;
import com.cyvodex.persister.schemas.EmbeddedSchema;
import com.cyvodex.persister.schemas.EnumSchema;
import com.cyvodex.persister.schemas.LogicalSchema;
import com.cyvodex.persister.schemas.MapSchema;
import com.cyvodex.persister.schemas.PrimitiveSchema;
import com.cyvodex.persister.schemas.RecordSchema;
import com.cyvodex.persister.schemas.ReferenceSchema;
import com.cyvodex.persister.schemas.Schema;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.*;

class SchemaManagerTest {
    /**
     * JUnit makes a new instance for each test method by default, so each test gets a new StandIn
     * with a new namespace number and sees none of the schemas another test registered.
     */
    private final StandIn standIn = new StandIn();

    /**
     * A record with a string name and an int age; the later checks that count two fields count
     * these two.
     */
    private static String person(String name) {
        return SchemaBuilder.record().withName(name).addField("name", "string").addField("age", "int").complete();
    }

    @Test
    void connectRefusesProtocolBelow61() {
        // The data source defaults to protocol 61, so 60 is the highest version the manager must
        // refuse, with a connection-class SQLState.
        standIn.dataSource.setProtocolVersion(60);
        SQLException e = assertThrows(SQLException.class, standIn::manager);
        assertEquals("08S01", e.getSQLState());
    }

    @Test
    void connectRefusesUserWithoutNativeCallResource() {
        // The default resources without %Native_ClassExecution; the manager must refuse the user
        // with this exact PersisterException rather than fail later on a class-method call.
        standIn.dataSource.setResources("%Service_Native", "%Service_DirectLoad");
        PersisterException e = assertThrows(PersisterException.class, standIn::manager);
        assertEquals("User is not authorized to use Persister", e.getMessage());
    }

    @Test
    void parseSchemaAndBack() throws Exception {
        SchemaManager manager = standIn.manager();
        // One field of each complex kind, namely an array, a map, a date logical type over int,
        // and an enum. The namespace is joined to the name, so the full name expected is
        // shop.Order.
        RecordSchema order = (RecordSchema) manager.parseSchema("{\"type\":\"record\",\"name\":\"Order\",\"namespace\":\"shop\",\"fields\":["
                + "{\"name\":\"lines\",\"type\":{\"type\":\"array\",\"items\":\"string\"}},"
                + "{\"name\":\"prices\",\"type\":{\"type\":\"map\",\"keys\":\"string\",\"values\":\"double\"}},"
                + "{\"name\":\"day\",\"type\":{\"type\":\"int\",\"logicalType\":\"date\"}},"
                + "{\"name\":\"state\",\"type\":{\"type\":\"enum\",\"name\":\"State\",\"symbols\":[\"NEW\",\"DONE\"]}}]}");
        assertEquals("shop.Order", order.getName().getFull());
        assertInstanceOf(ArraySchema.class, order.getField("lines").schema);
        assertInstanceOf(MapSchema.class, order.getField("prices").schema);
        assertEquals("date", ((LogicalSchema) order.getField("day").schema).getLogicalType());
        assertArrayEquals(new String[]{"NEW", "DONE"}, ((EnumSchema) order.getField("state").schema).symbols);
        // Round trip: the JSON printed from the parsed record must parse into a schema that prints
        // the same text, so toJson keeps every kind above.
        assertEquals(order.toJson(), manager.parseSchema(order.toJson()).toJson());
        // The upper-case name INT must give the shared primitive instance itself, which is why the
        // check is assertSame and not assertEquals.
        assertSame(PrimitiveSchema.getPrimitiveSchema(Schema.SchemaType.INT), manager.getSchema("INT"));
        // Edge case: a record with no fields must come back with an empty field array; a null
        // array would fail on length rather than compare as zero.
        RecordSchema empty = (RecordSchema) manager.parseSchema(SchemaBuilder.record().withName("shop.Empty").complete());
        assertEquals(0, ((RecordSchema) manager.parseSchema(empty.toJson())).getFields().length);
    }

    @Test
    void registerKeepsFieldsAndEmbeddedRecords() throws Exception {
        SchemaManager manager = standIn.manager();
        // Address, marked embedded, and Owner are synchronized before Pet, whose home and owner
        // fields name them by full name.
        manager.synchronizeSchema(SchemaBuilder.record().withName("reg.Address").asEmbedded().addField("city", "string").complete());
        manager.synchronizeSchema(person("reg.Owner"));
        RecordSchema registered = manager.synchronizeSchema(SchemaBuilder.record().withName("reg.Pet")
                .addField("name", "string")
                .addField("born", SchemaBuilder.date())
                .addField("home", SchemaBuilder.embedded("reg.Address"))
                .addField("owner", SchemaBuilder.reference("reg.Owner"))
                .complete());
        assertEquals("reg.Pet", registered.getName().getFull());

        // A new manager on a new connection reads Pet from the server; asking for reg.pet in lower
        // case expects the lookup to ignore case.
        RecordSchema readBack = (RecordSchema) standIn.manager().getSchema("reg.pet");
        assertSame(PrimitiveSchema.getPrimitiveSchema(Schema.SchemaType.STRING), readBack.getField("name").schema);
        assertEquals("date", readBack.getField("born").schema.getLogicalType());
        // The embedded and reference fields must resolve to the full schemas they name, with their
        // full names, after the trip through the server.
        assertEquals("reg.Address", ((EmbeddedSchema) readBack.getField("home").schema).getReferencedSchema().getName().getFull());
        assertEquals("reg.Owner", ((ReferenceSchema) readBack.getField("owner").schema).getReferencedSchema().getName().getFull());
    }

    @Test
    void registerARecordThatNamesItselfOrItsSuperSchema() throws Exception {
        SchemaManager manager = standIn.manager();
        // The next field is typed with the record's own name, so it becomes a reference back to
        // the record. The check that follows expects the very object returned, not a second copy.
        RecordSchema node = manager.synchronizeSchema(SchemaBuilder.record().withName("rec.Node").addField("value", "int")
                .addField("next", "rec.Node").complete());
        assertSame(node, ((ReferenceSchema) node.getField("next").schema).getReferencedSchema());

        RecordSchema base = manager.synchronizeSchema(person("rec.Base"));
        // Child extends the registered Base; reading it through a fresh manager shows the link to
        // the super schema was stored on the server.
        manager.synchronizeSchema(SchemaBuilder.record().withName("rec.Child").extendsSchema(base).addField("rank", "int").complete());
        RecordSchema child = (RecordSchema) standIn.manager().getSchema("rec.Child");
        assertEquals("rec.Base", child.getSuperSchema().getName().getFull());
    }

    @Test
    void registerReturnsTheRegistryCopyOfANameAlreadyThere() throws Exception {
        SchemaManager manager = standIn.manager();
        RecordSchema first = manager.synchronizeSchema(person("reg.Person"));
        // The same name with different fields; synchronizing it again, even through another
        // manager, must return the record already registered, unchanged.
        String changed = SchemaBuilder.record().withName("reg.Person").addField("other", "long").complete();
        assertEquals(first.toJson(), standIn.manager().synchronizeSchema(changed).toJson());
        RecordSchema object = (RecordSchema) manager.parseSchema(changed);
        // The static form, given a parsed schema and a raw connection, must behave the same way
        // and keep the first definition.
        assertEquals(first.toJson(), SchemaManager.synchronizeSchemaWithIris(object, standIn.connect()).toJson());
    }

    @Test
    void annotationsReachTheRecordDefinition() throws Exception {
        SchemaManager manager = standIn.manager();
        // An ID key on code, an ordinary index on name and a bitmap index on age.
        String annotations = SchemaBuilder.indexes().addId("CodeKey", "code").addIndex("NameIndex", "name")
                .addIndex("AgeIndex", "age", SchemaBuilder.IndexType.BITMAP).complete();
        RecordSchema schema = (RecordSchema) manager.parseSchema(SchemaBuilder.record().withName("ann.Member")
                .addField("code", "string").addField("name", "string").addField("age", "int").complete());
        // The two-argument form passes the annotation JSON along with the schema.
        manager.synchronizeSchema(schema, annotations);

        // The record definition is read straight from %FOI.Schema through a native class-method
        // call, without going through SchemaManager.
        JsonNode definition = new ObjectMapper().readTree(IRIS.createIRIS(standIn.connect())
                .classMethodString("%FOI.Schema", "getRecordDefinition", "ann.Member"));
        // Of the three annotations, two are expected in indexCount; the ID key is checked on its
        // own below, as the idkey flag on the code field.
        assertEquals(2, definition.get("indexCount").asInt());
        // The data global expected is the full class name with ^ before it and D after it.
        assertEquals("^ann.MemberD", definition.get("global").asText());
        // code is the first field declared, so index 0 of the fields is the ID-key field; its
        // idkey flag is compared as text.
        JsonNode id = definition.get("type").get("fields").get(0);
        assertEquals("code", id.get("name").asText());
        assertEquals("true", id.get("idkey").asText());
    }

    @Test
    void lookUpACompiledSchema() throws Exception {
        SchemaManager manager = standIn.manager();
        manager.synchronizeSchema(person("look.app.Item"));
        assertTrue(manager.isIrisSchemaDefined("look.app.Item"));
        assertTrue(manager.isIrisClassDefined("look.app.Item"));
        assertTrue(manager.isSchemaUpToDate("look.app.Item"));
        // The table name uses an underscore where the class package has a dot, and the lookup must
        // map it back to look.app.Item.
        assertEquals("look.app.Item", manager.getIrisTableClass("look_app.Item"));
        // A fresh manager builds the schema from the compiled class, and the two fields are those
        // that person added.
        assertEquals(2, standIn.manager().getSchemaForClass("look.app.Item").getFields().length);
        // The default resources include %Service_DirectLoad, so direct load is authorized.
        assertTrue(manager.isDirectLoadAuthorized());

        // For a missing name, the two existence checks give false, the table lookup gives an empty
        // string, getSchemaForClass throws with the class name, and getSchema returns null instead
        // of throwing.
        assertFalse(manager.isIrisSchemaDefined("look.app.Missing"));
        assertFalse(manager.isIrisClassDefined("look.app.Missing"));
        assertEquals("", manager.getIrisTableClass("look_app.Missing"));
        PersisterException e = assertThrows(PersisterException.class, () -> manager.getSchemaForClass("look.app.Missing"));
        assertEquals("Class not found: look.app.Missing", e.getMessage());
        assertNull(manager.getSchema("look.app.Missing"));
    }

    @Test
    void tableLookupGoesThroughTheRoutineWithoutTheServerClass() throws Exception {
        // Without the server class, the in-memory server refuses %FOI.Server calls, so the table
        // lookup must go through the %apiXEP routine. api.Item has no dotted package, so its table
        // and class names are the same.
        standIn.server().setServerClass(false);
        SchemaManager manager = standIn.manager();
        manager.synchronizeSchema(person("api.Item"));
        assertEquals("api.Item", manager.getIrisTableClass("api.Item"));
    }

    @Test
    void directLoadNeedsItsResourceWhenItExists() throws Exception {
        // This drops %Service_DirectLoad, which the server still reports as an existing resource,
        // so the user is checked for it and lacks it.
        standIn.dataSource.setResources("%Service_Native", "%Native_ClassExecution");
        assertFalse(standIn.manager().isDirectLoadAuthorized());
    }

    @Test
    void deleteSchema() throws Exception {
        SchemaManager manager = standIn.manager();
        manager.synchronizeSchema(person("del.Item"));
        // After the deletion, the schema entry is gone and the schema no longer counts as up to
        // date.
        manager.deleteIrisSchema("del.Item");
        assertFalse(manager.isIrisSchemaDefined("del.Item"));
        assertFalse(manager.isSchemaUpToDate("del.Item"));
        // The first field of the result is name, not other, so the record is rebuilt from what
        // remained after the deletion and not from the new JSON. The check after it shows that no
        // schema entry is defined again.
        RecordSchema fromClass = standIn.manager().synchronizeSchema(SchemaBuilder.record().withName("del.Item").addField("other", "long").complete());
        assertEquals("name", fromClass.getFields()[0].name);
        assertFalse(manager.isIrisSchemaDefined("del.Item"));
    }
}
