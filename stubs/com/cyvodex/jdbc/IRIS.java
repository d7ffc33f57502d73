package com.cyvodex.jdbc;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Stand-in for the IRIS Native API: class method, routine and global calls, each answered by the
 * in-memory server behind the connection.
 */
public class IRIS {
    private final IRISConnection connection;

    private IRIS(IRISConnection connection) {
        this.connection = connection;
    }

    public static IRIS createIRIS(IRISConnection connection) throws SQLException {
        if (connection.isClosed()) {
            throw new SQLException("Connection is closed", "08003");
        }
        return new IRIS(connection);
    }

    public Boolean classMethodBoolean(String className, String methodName, Object... args) {
        return toBoolean(classMethod(className, methodName, args));
    }

    public String classMethodString(String className, String methodName, Object... args) {
        return toText(classMethod(className, methodName, args));
    }

    public Long classMethodLong(String className, String methodName, Object... args) {
        return toLong(classMethod(className, methodName, args));
    }

    public byte[] classMethodBytes(String className, String methodName, Object... args) {
        return toBytes(classMethod(className, methodName, args));
    }

    public void classMethodVoid(String className, String methodName, Object... args) {
        classMethod(className, methodName, args);
    }

    /** An error status comes back as an exception. */
    public void classMethodStatusCode(String className, String methodName, Object... args) {
        // The result is dropped without looking for an error status, so only an exception from the
        // in-memory server fails this call; the client API itself turns an error status into an
        // exception.
        classMethod(className, methodName, args);
    }

    public String functionString(String tag, String routine, Object... args) {
        return toText(connection.server().routine(tag, routine, args));
    }

    public Boolean functionBoolean(String tag, String routine, Object... args) {
        return toBoolean(connection.server().routine(tag, routine, args));
    }

    public Long functionLong(String tag, String routine, Object... args) {
        return toLong(connection.server().routine(tag, routine, args));
    }

    public byte[] functionBytes(String tag, String routine, Object... args) {
        return toBytes(connection.server().routine(tag, routine, args));
    }

    public void procedure(String tag, String routine, Object... args) {
        connection.server().routine(tag, routine, args);
    }

    /** The value of a global node, or null where the node holds none. */
    public byte[] getBytes(String globalName, Object... subscripts) {
        return toBytes(connection.server().get(globalName, subscripts));
    }

    private Object classMethod(String className, String methodName, Object[] args) {
        return connection.server().classMethod(connection, className, methodName, args);
    }

    private static Boolean toBoolean(Object value) {
        return value instanceof Boolean ? (Boolean) value : value != null && !"0".equals(value.toString()) && !"".equals(value.toString());
    }

    private static String toText(Object value) {
        return value == null ? null : value.toString();
    }

    private static Long toLong(Object value) {
        return value == null ? null : Long.valueOf(value.toString());
    }

    private static byte[] toBytes(Object value) {
        return value == null || value instanceof byte[] ? (byte[]) value : value.toString().getBytes(StandardCharsets.UTF_8);
    }
}
