package com.cyvodex.jdbc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the IRIS JDBC connection: a session with the in-memory server of one namespace.
 * Open it through IRISDataSource.
 */
public class IRISConnection {
    public final ConnectionInfo connectionInfo = new ConnectionInfo();
    public final MessageCount messageCount = new MessageCount();
    final Set<String> resources;
    private final InMemoryServer server;
    private final int protocolVersion;
    private final LogFile logFile;
    private volatile boolean closed;

    IRISConnection(InMemoryServer server, int protocolVersion, Set<String> resources, LogFile logFile) {
        this.server = server;
        this.protocolVersion = protocolVersion;
        this.resources = resources;
        this.logFile = logFile;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    /** The log set on the data source, or null. */
    public LogFile getLogFile() {
        return logFile;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() throws SQLException {
        closed = true;
    }

    InMemoryServer server() {
        if (closed) {
            throw new IllegalStateException("Connection is closed");
        }
        return server;
    }

    public static class ConnectionInfo {
        public String serverLocale = "UTF8";
    }

    /** Hands out the ids of the messages sent on this connection. */
    public static class MessageCount {
        private final AtomicInteger count = new AtomicInteger();

        public int getCount() {
            return count.incrementAndGet();
        }
    }

    /** Appends the client's API log lines to a file. */
    public static class LogFile {
        private final Path path;

        LogFile(String path) {
            this.path = Path.of(path);
        }

        public synchronized void logApi(String line) {
            try {
                Files.writeString(path, line + System.lineSeparator(), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
