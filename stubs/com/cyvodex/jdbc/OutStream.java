package com.cyvodex.jdbc;

import java.sql.SQLException;

/**
 * Stand-in for the IRIS client's output stream: hands the bytes of wire to the in-memory server
 * behind the connection.
 */
public class OutStream {
    private final IRISConnection connection;
    public BufferWrite wire;

    public OutStream(IRISConnection connection) {
        this.connection = connection;
    }

    public void send(int msgId) throws SQLException {
        // msgId is ignored here, unlike the client's stream, which sends it with the message.
        connection.server().receive(wire.getData());
    }
}
