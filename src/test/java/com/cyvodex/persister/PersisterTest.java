/*
 * Exercises a single Persister against the in-memory server. It covers buffered adds sent on
 * flush, close or a full buffer, and immediate inserts from each supported input form. It also
 * covers user-assigned and composite IDs, immediate and deferred index modes, deletes,
 * serialization ahead of sending, and statistics. Each test registers its schema through a fresh
 * SchemaManager and checks the text listing of the globals, where the root line holds the counter
 * and each node shows its $lb list.
 */
package com.cyvodex.persister;

import com.cyvodex.jdbc.IRIS;
import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.persister.schemas.RecordField;
import com.cyvodex.persister.schemas.RecordSchema;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class PersisterTest {
    private final StandIn standIn = new StandIn();

    /**
     * Record definition with a string name and an int age, so every row in these tests is {name,
     * age}.
     */
    private static String person(String name) {
        return SchemaBuilder.record().withName(name).addField("name", "string").addField("age", "int").complete();
    }

    /**
     * add only buffers: the global is still empty after three adds, flush sends those three, and
     * close sends Di, the one still buffered, giving IDs 1 to 4 in call order.
     */
    @Test
    void bufferedLoadSendsOnFlushAndClose() throws Exception {
        SchemaManager manager = standIn.manager();
        RecordSchema schema = manager.synchronizeSchema(person("load.Person"), null);
        Persister persister = Persister.createPersister(manager, schema, Persister.INDEX_MODE_DEFAULT);
        persister.add(new ArrayRecord(new Object[]{"Ann", 34}, schema));
        persister.add(new Record[]{new ArrayRecord(new Object[]{"Bob", 27}, schema)});
        persister.add(new Object[][]{{"Cy", 45}});
        assertEquals("", standIn.list("^load.PersonD"));
        persister.flush();
        persister.add(new Object[][]{{"Di", 52}});
        persister.close();
        assertEquals("^load.PersonD=4\n^load.PersonD(1)=$lb(\"Ann\",34)\n^load.PersonD(2)=$lb(\"Bob\",27)\n"
                + "^load.PersonD(3)=$lb(\"Cy\",45)\n^load.PersonD(4)=$lb(\"Di\",52)\n", standIn.list("^load.PersonD"));
    }

    @Test
    void aFullBufferIsSentBeforeTheNextRecord() throws Exception {
        SchemaManager manager = standIn.manager();
        RecordSchema schema = manager.synchronizeSchema(person("full.Person"), null);
        // With a buffer of one record, each add sends the record already waiting: Ann goes when
        // Bob arrives and Bob when Cy arrives, so two are stored, Cy waits for flush, and the
        // object count then reads 3.
        Persister persister = Persister.createPersister(manager, schema, Persister.INDEX_MODE_DEFAULT, 1);
        persister.add(new Object[][]{{"Ann", 34}, {"Bob", 27}, {"Cy", 45}});
        assertEquals("^full.PersonD=2\n^full.PersonD(1)=$lb(\"Ann\",34)\n^full.PersonD(2)=$lb(\"Bob\",27)\n", standIn.list("^full.PersonD"));
        persister.flush();
        assertEquals(3L, persister.getStatistics().getCumulativeRaw()[0]);
    }

    @Test
    void directLoadIsRefusedWithoutItsResource() throws Exception {
        // The schema is registered before the data source is restricted, so only createPersister
        // meets the limit.
        standIn.manager().synchronizeSchema(person("refused.Person"), null);
        // Granting only these two resources leaves out the one DirectLoad needs.
        standIn.dataSource.setResources("%Service_Native", "%Native_ClassExecution");
        // The manager is made after the restriction so that it connects with the reduced
        // resources.
        SchemaManager manager = standIn.manager();
        RecordSchema schema = (RecordSchema) manager.getSchema("refused.Person");
        PersisterException e = assertThrows(PersisterException.class,
                () -> Persister.createPersister(manager, schema, Persister.INDEX_MODE_DEFAULT));
        assertEquals("User is not authorized for DirectLoad", e.getMessage());
    }

    /**
     * Seven insert forms are each stored without a flush: a Record, a row, a map, an array of
     * rows, an array of maps, an array of Records and a stream mapped through a Record
     * constructor, with IDs 1 to 7 in call order.
     */
    @Test
    @SuppressWarnings("unchecked")
    void insertsAreStoredAtOnce() throws Exception {
        SchemaManager manager = standIn.manager();
        RecordSchema schema = manager.synchronizeSchema(person("ins.Person"), null);
        Persister persister = Persister.createPersister(manager, schema, Persister.INDEX_MODE_DEFAULT);
        persister.insert(new ArrayRecord(new Object[]{"Ann", 1}, schema));
        persister.insert(new Object[]{"Bob", 2});
        persister.insert(Map.<String, Object>of("name", "Cy", "age", 3));
        persister.insert(new Object[][]{{"Di", 4}});
        persister.insert(new Map[]{Map.of("name", "Ed", "age", 5)});
        persister.insert(new Record[]{new ArrayRecord(new Object[]{"Flo", 6}, schema)});
        persister.insert(MapRecord::new, Stream.of(Map.<String, Object>of("name", "Gus", "age", 7)));
        assertEquals("^ins.PersonD=7\n^ins.PersonD(1)=$lb(\"Ann\",1)\n^ins.PersonD(2)=$lb(\"Bob\",2)\n^ins.PersonD(3)=$lb(\"Cy\",3)\n"
                + "^ins.PersonD(4)=$lb(\"Di\",4)\n^ins.PersonD(5)=$lb(\"Ed\",5)\n^ins.PersonD(6)=$lb(\"Flo\",6)\n^ins.PersonD(7)=$lb(\"Gus\",7)\n",
                standIn.list("^ins.PersonD"));
        // Reading node 3 raw through the native API and decoding it gives ["Cy", 3], so a map's
        // entries are stored in schema field order whatever order the map iterates in.
        assertEquals(List.of("Cy", 3), ListReader.decode(IRIS.createIRIS(standIn.connect()).getBytes("^ins.PersonD", 3)));
    }

    /**
     * With an ID key on code the node subscript is the code value and no root counter line is
     * written; the tags array goes under its own ("A1","tags") subnode, and an empty list is
     * stored as $lb($lb()).
     */
    @Test
    void userAssignedIdsAndNodesOfTheirOwn() throws Exception {
        SchemaManager manager = standIn.manager();
        RecordSchema item = manager.synchronizeSchema(SchemaBuilder.record().withName("uid.Item").addField("code", "string")
                .addField("name", "string").addField("tags", SchemaBuilder.array("string")).complete(),
                SchemaBuilder.indexes().addId("CodeKey", "code").complete());
        Persister items = Persister.createPersister(manager, item, Persister.INDEX_MODE_DEFAULT);
        items.insert(new Object[]{"A1", "Anvil", List.of("iron")});
        items.add(new Object[][]{{"B2", "Bolt", List.of()}});
        items.flush();
        assertEquals("^uid.ItemD(\"A1\")=$lb(\"A1\",\"Anvil\")\n^uid.ItemD(\"A1\",\"tags\")=$lb($lb(\"iron\"))\n"
                + "^uid.ItemD(\"B2\")=$lb(\"B2\",\"Bolt\")\n^uid.ItemD(\"B2\",\"tags\")=$lb($lb())\n", standIn.list("^uid.ItemD"));

        // A key on a and b marked idkey gives two subscripts per node, (1,"x") and (2,"y").
        RecordSchema pair = manager.synchronizeSchema(SchemaBuilder.record().withName("uid.Pair").addField("a", "int")
                .addField("b", "string").addField("value", "double").complete(),
                SchemaBuilder.indexes().addIndex(SchemaBuilder.index("PairKey").on("a").on("b").isIdkey()).complete());
        Persister pairs = Persister.createPersister(manager, pair, Persister.INDEX_MODE_DEFAULT);
        pairs.insert(new Object[]{1, "x", 0.5});
        pairs.insert(new Object[][]{{2, "y", 1.5}});
        assertEquals("^uid.PairD(1,\"x\")=$lb(1,\"x\",0.5)\n^uid.PairD(2,\"y\")=$lb(2,\"y\",1.5)\n", standIn.list("^uid.PairD"));

        // A null in the key field leaves no valid ID, so the insert fails with this message.
        PersisterException e = assertThrows(PersisterException.class, () -> items.insert(new Object[]{null, "Nail", List.of()}));
        assertEquals("Cannot store object, user assigned ID is invalid", e.getMessage());
    }

    /**
     * The child schema declares only name, yet its serialization finds the ID key field code on
     * the super schema, and an index definition naming code resolves the same way.
     */
    @Test
    void keyFieldsInheritedFromTheSuperSchemaAreResolved() throws Exception {
        SchemaManager manager = standIn.manager();
        RecordSchema base = manager.synchronizeSchema(SchemaBuilder.record().withName("inh.Item").addField("code", "string")
                .addField("name", "string").complete(), SchemaBuilder.indexes().addId("CodeKey", "code").complete());
        // Built directly rather than synchronized, with the base's name and only its name field.
        RecordSchema child = new RecordSchema(base.getName(), RecordSchema.RECORD_CATEGORY_PERSISTENT, new RecordField[]{base.getField("name")});
        child.setSuperSchema(base);
        IrisSerialization serialization = IrisSerialization.getIrisSerialization(child, manager);
        assertEquals("code", serialization.getIdKey().fields.get(0).name);
        IrisSerialization.KeySerialSchema index = serialization.parseIndex(new ObjectMapper().readTree("{\"properties\":[\"code\"]}"), manager);
        assertEquals("code", index.fields.get(0).name);
    }

    /**
     * Mapping by name pairs name and age and ignores nick, so age is read from position 2 of the
     * source row and yields 34.
     */
    @Test
    void mappingByNameSkipsASourceFieldTheTargetLacks() throws Exception {
        SchemaManager manager = standIn.manager();
        RecordSchema source = (RecordSchema) manager.parseSchema(SchemaBuilder.record().withName("map.Old").addField("name", "string")
                .addField("nick", "string").addField("age", "int").complete());
        RecordSchema target = (RecordSchema) manager.parseSchema(person("map.New"));
        Mapper mapper = MapperBuilder.builder().mapFrom(source).mapTo(target).mapFieldsByName().build();
        assertEquals(34, mapper.getFieldValue(new ArrayRecord(new Object[]{"Ann", "A", 34}, source), target.getField("age")));
    }

    /**
     * Index entries are nodes ("AgeIndex", age, id) with an empty value, listed in age order, so
     * 27 comes before 34 though Bob was stored second.
     */
    @Test
    void indicesImmediateOrDeferred() throws Exception {
        SchemaManager manager = standIn.manager();
        String annotations = SchemaBuilder.indexes().addIndex("AgeIndex", "age").complete();
        RecordSchema schema = manager.synchronizeSchema(person("idx.Person"), annotations);
        Persister immediate = Persister.createPersister(manager, schema, Persister.INDEX_MODE_DEFAULT);
        immediate.insert(new Object[]{"Ann", 34});
        immediate.insert(new Object[][]{{"Bob", 27}});
        assertEquals("^idx.PersonI(\"AgeIndex\",27,2)=\"\"\n^idx.PersonI(\"AgeIndex\",34,1)=\"\"\n", standIn.list("^idx.PersonI"));

        // In deferred mode the flushed row is stored but its index entry appears only once
        // waitForIndexing returns true; its ID 3 continues the counter after the first two rows.
        Persister deferred = Persister.createPersister(manager, schema, Persister.INDEX_MODE_DEFERRED);
        deferred.add(new Object[][]{{"Cy", 45}});
        deferred.flush();
        assertFalse(standIn.list("^idx.PersonI").contains(",45,3)"));
        assertTrue(deferred.waitForIndexing());
        assertTrue(standIn.list("^idx.PersonI").contains("^idx.PersonI(\"AgeIndex\",45,3)"));

        // Deferred mode is refused when the schema has a user-assigned ID key.
        RecordSchema keyed = manager.synchronizeSchema(person("idx.Keyed"), SchemaBuilder.indexes().addId("NameKey", "name").addIndex("AgeIndex", "age").complete());
        PersisterException e = assertThrows(PersisterException.class, () -> Persister.createPersister(manager, keyed, Persister.INDEX_MODE_DEFERRED));
        assertEquals("Cannot use deferred index mode with user assigned ID", e.getMessage());
    }

    /**
     * delete takes the ID as a Long or as a String; after two deletes the root counter still reads
     * 3, and the index entries of deleted objects go with them.
     */
    @Test
    void deleteOneObjectWithItsIndexEntries() throws Exception {
        SchemaManager manager = standIn.manager();
        RecordSchema schema = manager.synchronizeSchema(person("del.Person"), SchemaBuilder.indexes().addIndex("NameIndex", "name").complete());
        Persister persister = Persister.createPersister(manager, schema, Persister.INDEX_MODE_DEFAULT);
        persister.insert(new Object[][]{{"Ann", 34}, {"Bob", 27}, {"Cy", 45}});
        persister.delete(1L);
        persister.delete("3");
        assertEquals("^del.PersonD=3\n^del.PersonD(2)=$lb(\"Bob\",27)\n", standIn.list("^del.PersonD"));
        assertEquals("^del.PersonI(\"NameIndex\",\"Bob\",2)=\"\"\n", standIn.list("^del.PersonI"));
        // A second delete of ID 1 finds nothing and throws.
        assertThrows(RuntimeException.class, () -> persister.delete(1L));

        RecordSchema keyed = manager.synchronizeSchema(person("del.Keyed"), SchemaBuilder.indexes().addId("NameKey", "name").complete());
        Persister keyedPersister = Persister.createPersister(manager, keyed, Persister.INDEX_MODE_DEFAULT);
        keyedPersister.insert(new Object[]{"Ann", 34});
        // With a user-assigned key the object is deleted by its key value, which leaves the global
        // empty.
        keyedPersister.delete("Ann");
        assertEquals("", standIn.list("^del.KeyedD"));
    }

    /**
     * deleteExtent empties both the data and the index global; the manager's deleteIrisExtent,
     * given the schema name, clears the data again after Bob is inserted.
     */
    @Test
    void deleteTheExtent() throws Exception {
        SchemaManager manager = standIn.manager();
        RecordSchema schema = manager.synchronizeSchema(person("ext.Person"), SchemaBuilder.indexes().addIndex("NameIndex", "name").complete());
        Persister persister = Persister.createPersister(manager, schema, Persister.INDEX_MODE_DEFAULT);
        persister.insert(new Object[]{"Ann", 34});
        persister.deleteExtent();
        assertEquals("", standIn.list("^ext.PersonD") + standIn.list("^ext.PersonI"));
        persister.insert(new Object[]{"Bob", 27});
        manager.deleteIrisExtent("ext.Person");
        assertEquals("", standIn.list("^ext.PersonD"));
    }

    /**
     * serialize turns a row, a map or a Record into a ListWriter that add accepts singly or in an
     * array; the same Cy values added twice become two nodes, IDs 3 and 4.
     */
    @Test
    void serializeThenSend() throws Exception {
        SchemaManager manager = standIn.manager();
        RecordSchema schema = manager.synchronizeSchema(person("ser.Person"), null);
        Persister persister = Persister.createPersister(manager, schema, Persister.INDEX_MODE_DEFAULT);
        ListWriter row = persister.serialize(new Object[]{"Ann", 34});
        ListWriter map = persister.serialize(Map.<String, Object>of("name", "Bob", "age", 27));
        ListWriter record = persister.serialize(new ArrayRecord(new Object[]{"Cy", 45}, schema));
        persister.add(row);
        persister.add(new ListWriter[]{map, record});
        persister.add(new ArrayRecord(new Object[]{"Cy", 45}, schema));
        persister.flush();
        assertEquals("^ser.PersonD=4\n^ser.PersonD(1)=$lb(\"Ann\",34)\n^ser.PersonD(2)=$lb(\"Bob\",27)\n"
                + "^ser.PersonD(3)=$lb(\"Cy\",45)\n^ser.PersonD(4)=$lb(\"Cy\",45)\n", standIn.list("^ser.PersonD"));
    }

    /**
     * Element 0 counts objects and element 2 reads 1 after a single two-row insert;
     * resetStatistics zeroes the main buffer's counts, so the next insert counts 1.
     */
    @Test
    void statisticsCountWhatWasSentSinceTheLastReset() throws Exception {
        SchemaManager manager = standIn.manager();
        RecordSchema schema = manager.synchronizeSchema(person("stat.Person"), null);
        Persister persister = Persister.createPersister(manager, schema, Persister.INDEX_MODE_DEFAULT);
        persister.insert(new Object[][]{{"Ann", 34}, {"Bob", 27}});
        long[] first = persister.getStatistics().getCumulativeRaw();
        assertEquals(2, first[0]);
        assertEquals(1, first[2]);
        persister.resetStatistics();
        persister.insert(new Object[][]{{"Cy", 45}});
        long[] main = persister.getStatistics().getCumulativeRaw();
        assertEquals(1, main[0]);
        persister.reportStatistics();

        // A local buffer keeps statistics of its own: they are checked after flush and reset
        // separately, and the main buffer's figures stay equal to main throughout.
        PersisterBuffer local = persister.createLocalBuffer();
        persister.add(new Object[][]{{"Di", 52}, {"Ed", 61}}, local);
        persister.flush(local);
        long[] sent = persister.getStatistics(local).getCumulativeRaw();
        assertEquals(2, sent[0]);
        assertTrue(sent[1] > 0);
        assertEquals(1, sent[2]);
        persister.resetStatistics(local);
        persister.insert(new Object[][]{{"Fay", 29}}, local);
        assertEquals(1, persister.getStatistics(local).getCumulativeRaw()[0]);
        assertArrayEquals(main, persister.getStatistics().getCumulativeRaw());
        persister.reportStatistics(local);
    }

    /**
     * With the server class turned off the same calls go through the routine, and the index global
     * ends up as with the server class in both immediate and deferred mode.
     */
    @Test
    void theSameCallsGoThroughTheRoutineWithoutTheServerClass() throws Exception {
        standIn.server().setServerClass(false);
        SchemaManager manager = standIn.manager();
        RecordSchema schema = manager.synchronizeSchema(person("api.Person"), SchemaBuilder.indexes().addIndex("AgeIndex", "age").complete());
        Persister.createPersister(manager, schema, Persister.INDEX_MODE_DEFAULT).insert(new Object[]{"Ann", 34});
        Persister deferred = Persister.createPersister(manager, schema, Persister.INDEX_MODE_DEFERRED);
        deferred.insert(new Object[][]{{"Bob", 27}});
        deferred.waitForIndexing();
        assertEquals("^api.PersonI(\"AgeIndex\",27,2)=\"\"\n^api.PersonI(\"AgeIndex\",34,1)=\"\"\n", standIn.list("^api.PersonI"));
    }
}
