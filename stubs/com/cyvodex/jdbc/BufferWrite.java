package com.cyvodex.jdbc;

import java.sql.SQLException;

/**
 * Stand-in for the IRIS client's message buffer: a ListWriter whose first element names the
 * server function the message calls.
 */
public class BufferWrite extends ListWriter {

    public BufferWrite(int initialSize, String locale) {
        super(initialSize, locale);
    }

    /** Starts the message over with a header naming the function. */
    public void writeHeaderSYSIO(long function) throws SQLException {
        clearList();
        set(function);
    }

    /** Adds the elements of the list to the message. */
    public void append(ListWriter list) throws SQLException {
        appendList(list);
    }
}
