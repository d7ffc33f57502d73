package com.cyvodex.jdbc;

import java.sql.SQLException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the IRIS data source. Its URL, such as jdbc:IRIS://localhost:1972/USER, may name
 * this machine only; its last part names the namespace, whose in-memory server every connection
 * to it shares. The protocol version and the resources the user holds are settings.
 */
public class IRISDataSource {
    static final Set<String> DEFAULT_RESOURCES = Set.of("%Service_Native", "%Service_DirectLoad", "%Native_ClassExecution");
    private static final Pattern URL = Pattern.compile("jdbc:IRIS://(\\[[^]]+]|[^:/]+)(?::\\d+)?/([^/;]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern THIS_MACHINE = Pattern.compile("localhost|127(\\.\\d+){3}|\\[?::1]?", Pattern.CASE_INSENSITIVE);

    private String url;
    private int protocolVersion = 61;
    private Set<String> resources = DEFAULT_RESOURCES;
    private String logFile;

    public void setURL(String url) {
        this.url = url;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public void setResources(String... resources) {
        this.resources = Set.of(resources);
    }

    public void setLogFile(String path) {
        this.logFile = path;
    }

    public IRISConnection getConnection() throws SQLException {
        Matcher matcher = url == null ? null : URL.matcher(url);
        if (matcher == null || !matcher.matches()) {
            throw new SQLException("Invalid URL: " + url, "08001");
        }
        // Any host other than this machine is refused here, where a real JDBC data source would
        // try a network connection to it.
        if (!THIS_MACHINE.matcher(matcher.group(1)).matches()) {
            throw new SQLException("The stand-in server runs on this machine only: " + matcher.group(1), "08001");
        }
        return new IRISConnection(InMemoryServer.of(matcher.group(2)), protocolVersion, resources,
                logFile == null ? null : new IRISConnection.LogFile(logFile));
    }
}
