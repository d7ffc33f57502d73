/*
 * Gives each test its own namespace, TEST1, TEST2 and so on, on the in-memory server, and builds
 * data source, connections, managers and server access from that one name.
 */
package com.cyvodex.persister;

import com.cyvodex.jdbc.IRISConnection;
import com.cyvodex.jdbc.IRISDataSource;
import com.cyvodex.jdbc.InMemoryServer;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

/** Opens connections to a namespace of its own on the stand-in server, and reads globals back. */
final class StandIn {
    /**
     * Static and atomic, so every StandIn in the JVM, even on parallel threads, gets a distinct
     * number and hence a separate server.
     */
    private static final AtomicInteger NAMESPACES = new AtomicInteger();
    final String namespace = "TEST" + NAMESPACES.incrementAndGet();
    final IRISDataSource dataSource = new IRISDataSource();

    StandIn() {
        dataSource.setURL("jdbc:IRIS://localhost:1972/" + namespace);
    }

    IRISConnection connect() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * Each call opens a new connection and a new manager; tests call it again to read back what an
     * earlier manager wrote.
     */
    SchemaManager manager() throws SQLException {
        return new SchemaManager(connect());
    }

    InMemoryServer server() {
        return InMemoryServer.of(namespace);
    }

    String list(String global) {
        return server().listGlobal(global);
    }
}
