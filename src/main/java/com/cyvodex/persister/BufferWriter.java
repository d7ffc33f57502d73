/*
 * Moves BufferWrite items from a blocking queue to one IRISConnection on a background thread.
 * Producers put buffers on the shared queue, and the thread polls it, places each buffer in the
 * OutStream's wire field and sends it with the id read from the connection's message counter.
 * startBufferWriter builds the writer and starts its thread. stopBufferWriter interrupts the
 * thread and waits while it sends whatever is still queued. close stops the thread if it is still
 * running, then closes the connection and ignores any SQLException.
 */
package com.cyvodex.persister;

import com.cyvodex.jdbc.BufferWrite;
import com.cyvodex.jdbc.IRISConnection;
import com.cyvodex.jdbc.IRISDataSource;
import com.cyvodex.jdbc.OutStream;

import java.io.Closeable;
import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * BufferWriter class which contains methods and constructors for sending
 * queued buffers over a connection asynchronously
 */
public class BufferWriter implements Closeable {
    /**
     * The queue is shared with producers, and this class only takes items from it.
     */
    private final BlockingQueue<BufferWrite> bufferQueue;
    private final IRISConnection connection;
    private final OutStream outStream;
    /**
     * The field is null before start and after a stop, and stopBufferWriter and close both test
     * it.
     */
    private Thread thread;

    // start a new BufferWriter with the given IRISDataSource
    public static BufferWriter startBufferWriter(BlockingQueue<BufferWrite> bufferQueue, IRISDataSource dataSource) {
        try {
            // A connection taken from the data source here is owned by the writer and closed by
            // close().
            IRISConnection connection = (IRISConnection) dataSource.getConnection();
            return startBufferWriter(bufferQueue, connection);
        } catch (SQLException se) { throw new PersisterException("BufferWriter: " + se.getMessage()); }
    }

    // start a new BufferWriter with the given IRISConnection
    public static BufferWriter startBufferWriter(BlockingQueue<BufferWrite> bufferQueue, IRISConnection conn) {
        BufferWriter bw = new BufferWriter(bufferQueue, conn);
        // The Runnable is an inner instance tied to bw, so the thread reads that writer's queue,
        // connection and stream.
        bw.thread = new Thread(bw.new BufferWriterRun());
        bw.thread.start();
        return bw;
    }

    // package-private constructor for BufferWriter
    BufferWriter(BlockingQueue<BufferWrite> bufferQueue, IRISConnection conn) {
        this.bufferQueue = bufferQueue;
        this.connection = conn;
        this.outStream = new OutStream(connection);
    }

    // stop the BufferWriter if it exists
    public void stopBufferWriter() {
        if (thread != null) {
            try {
                // The interrupt makes the next poll throw and moves run() into its draining loop.
                // join then waits until the queue is empty, so queued buffers are still sent on a
                // normal stop.
                thread.interrupt();
                thread.join();
                thread = null;
            } catch (InterruptedException interruptedException) {
                // This catch handles the interrupt of the thread that calls stop while it waits in
                // join.
                throw new PersisterException(interruptedException);
            }

        }
        else{
            // A second stop, or a stop after the thread has ended, throws this exception.
            throw new PersisterException("BufferWriter: BufferWriter thread is already shut down");
        }
    }

    // stop the thread if still running, then close the underlying connection
    @Override
    public void close() throws IOException {
        // The check lets close() follow an explicit stopBufferWriter without hitting the
        // already-shut-down exception.
        if (thread != null) {
            stopBufferWriter();
        }
        try {
            connection.close();
        }
        catch(SQLException sqx) {
        }
    }

    // run method, made to be started in a thread
    class BufferWriterRun implements Runnable {
        public void run() {
            BufferWrite data;
            try {
                while (true) {
                    // The short timeout keeps the loop polling, and the poll is also where an
                    // interrupt turns up as InterruptedException.
                    data = bufferQueue.poll(1, TimeUnit.MILLISECONDS);
                    if (data != null) {
                        outStream.wire = data;
                        int msgId = connection.messageCount.getCount();
                        outStream.send(msgId);
                    }
                }
            } catch (InterruptedException ie) { // this thread has been interrupted (shut down); drain what is left
                while (true) {
                    data = null;
                    try {
                        // Throwing InterruptedException cleared the thread's interrupt flag, so
                        // these polls wait normally unless the thread is interrupted again.
                        data = bufferQueue.poll(1, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    if (data != null) {
                        outStream.wire = data;
                        int msgId = connection.messageCount.getCount();
                        try {
                            outStream.send(msgId);
                        } catch (SQLException sqlException) {
                            throw new RuntimeException(sqlException);
                        }
                    } else {
                        // Draining ends only after a poll times out with the queue empty, so
                        // producers who keep adding can keep the thread running.
                        if (bufferQueue.isEmpty()) {
                            break;
                        }
                    }
                }
            }
             catch (SQLException sqlException) {
                // A send failure in the main loop ends the thread, and items still queued are left
                // unsent.
                sqlException.printStackTrace();
                throw new RuntimeException(sqlException);
            }
        }
    }
}
