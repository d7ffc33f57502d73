/*
 * Runs one Persister load: SchemaBuilder text for the record and its index goes through
 * SchemaManager, and the RecordSchema it returns is what the Persister serializes rows against.
 * Order matters here: synchronizeSchema must come before createPersister, and close runs before
 * the globals are listed.
 */
package com.cyvodex.example;

import com.cyvodex.jdbc.IRISConnection;
import com.cyvodex.jdbc.IRISDataSource;
import com.cyvodex.jdbc.InMemoryServer;
import com.cyvodex.persister.Persister;
import com.cyvodex.persister.SchemaBuilder;
import com.cyvodex.persister.SchemaManager;
import com.cyvodex.persister.schemas.RecordSchema;

import java.util.List;
import java.util.Map;

/**
 * Registers a schema with an index, stores a few records through a Persister into the stand-in
 * server, then prints the stored global, its index and the load statistics.
 */
public class PersisterExample {
    public static void main(String[] args) throws Exception {
        IRISDataSource dataSource = new IRISDataSource();
        dataSource.setURL("jdbc:IRIS://localhost:1972/USER");
        IRISConnection connection = dataSource.getConnection();
        SchemaManager schemaManager = new SchemaManager(connection);

        String source = SchemaBuilder.record().withName("demo.Person")
                .addField("name", "string")
                .addField("age", "int")
                .addField("tags", SchemaBuilder.array("string"))
                .complete();
        String annotations = SchemaBuilder.indexes().addIndex("NameIndex", "name").complete();
        // The record definition and the index annotations are passed together, so the NameIndex is
        // known before any row is written.
        RecordSchema schema = schemaManager.synchronizeSchema(source, annotations);
        System.out.println("Registered " + schema.toJson());

        Persister persister = Persister.createPersister(schemaManager, schema, Persister.INDEX_MODE_DEFAULT);
        // Row values follow the field order name, age, tags; Bob's empty list still fills the tags
        // position.
        persister.insert(new Object[][]{{"Ann", 34, List.of("admin")}, {"Bob", 27, List.of()}});
        persister.insert(Map.<String, Object>of("name", "Cy", "age", 45, "tags", List.of("ops", "dev")));
        persister.close();

        InMemoryServer server = InMemoryServer.of("USER");
        System.out.print(server.listGlobal("^demo.PersonD"));
        System.out.print(server.listGlobal("^demo.PersonI"));
        persister.reportStatistics();
        connection.close();
    }
}
