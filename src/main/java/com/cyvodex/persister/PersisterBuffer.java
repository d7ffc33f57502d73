/*
 * Collects serialized records into a wire buffer that starts with a request header, then sends it
 * over the connection or hands it to a queue when the next record would not fit or when a write is
 * asked for. After add, addAndWrite and write flush, they write a new header so the next records
 * follow one. A static pool of ListWriter objects is shared by every buffer: callers take one,
 * fill it and return it with recycleListWriter. Object, byte and write totals build up across
 * flushes and can be merged with combine.
 */
package com.cyvodex.persister;

import com.cyvodex.jdbc.BufferWrite;
import com.cyvodex.jdbc.IRISConnection;
import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.jdbc.OutStream;

import java.io.Closeable;
import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The buffer for {@link Persister} to store write data before initiating a write.
 * It also maintains the total number of objects that were written to this buffer.
 * Note: Do not instantiate this class directly, use the API provided by the {@link Persister}.
 */
public class PersisterBuffer implements Closeable {

  private static final int MAX_POOL_SIZE = 10000;
  private static final int LARGE_INITIAL_SIZE = 100000;
  /**
   * A lock-free queue, so threads with separate buffers can take and return writers at the same
   * time.
   */
  private static final ConcurrentLinkedQueue<ListWriter> LIST_WRITER_QUEUE = new ConcurrentLinkedQueue<>();
  /**
   * Snapshot of this buffer's counters taken by Persister.resetStatistics, in the order objects,
   * bytes, buffer writes. Persister.getStatistics subtracts it so reports cover only the time since
   * the last reset of this buffer.
   */
  long[] baseStatistics = {0,0,0};
  private BufferWrite buffer;
  private final LinkedBlockingQueue bufferQueue;
  private final int bufferSize;
  private final IRISConnection connection;
  private final ListWriter headerSuffix;
  private int objectCount;
  private final OutStream outMessage;
  private final boolean queueBuffers;
  private long totalByteCount;
  private int totalBufferWrites;
  private int totalObjectCount;
  private final long persisterFunction;

  public static ListWriter getListWriter(byte[] byteArray)
  {
    ListWriter list = LIST_WRITER_QUEUE.poll();
    if (list == null) {
      list = new ListWriter(LARGE_INITIAL_SIZE, null);
    }
    list.setList(byteArray);
    return list;
  }

  public static ListWriter getListWriter()
  {
    // Reuses a pooled writer if there is one; otherwise makes a new one with a large starting
    // capacity.
    ListWriter list = LIST_WRITER_QUEUE.poll();
    if (list == null) {
      list = new ListWriter(LARGE_INITIAL_SIZE, null);
    }
    return list;
  }

  public static void recycleListWriter(ListWriter listWriter) {
    // Because the test is <=, the pool can reach 10001 writers; a writer returned past that is
    // dropped, not pooled.
    if (LIST_WRITER_QUEUE.size() <= MAX_POOL_SIZE) {
      listWriter.clearList();
      LIST_WRITER_QUEUE.add(listWriter);
    }
  }

  PersisterBuffer(long persisterFunction, int maximumSize, IRISConnection connection, ListWriter headerSuffix)
  {
    this(persisterFunction, maximumSize, connection, headerSuffix, null);
  }

  /**
   * A non-null queue makes flush hand off full buffers instead of sending them on this connection.
   */
  PersisterBuffer(long persisterFunction, int maximumSize, IRISConnection connection, ListWriter headerSuffix, LinkedBlockingQueue bufferQueue)
  {
    this.buffer = new BufferWrite(maximumSize, connection.connectionInfo.serverLocale);
    this.bufferQueue = bufferQueue;
    this.bufferSize = maximumSize;
    this.connection = connection;
    this.headerSuffix = headerSuffix;
    this.objectCount = 0;
    this.outMessage = new OutStream(connection);
    outMessage.wire = this.buffer;
    if (bufferQueue != null) {
      this.queueBuffers = true;
    }
    else {
      this.queueBuffers = false;
    }
    this.totalObjectCount = 0;
    this.totalBufferWrites = 0;
    this.totalByteCount = 0;
    this.persisterFunction = persisterFunction;
    writeHeader();
  }

  final void add(ListWriter vList)
  {
    // Example with bufferSize 32000: length 31990 plus a 20-byte record gives 31996, so it is
    // added and the buffer reaches 32010. A record that does not fit goes into a fresh buffer
    // after a new header, even if that record alone is larger than bufferSize.
    if (buffer.getLength() + vList.getLength() - 14 > bufferSize) {
      flush();
      writeHeader();
    }
    this.buffer.set(vList);
    this.objectCount += 1;
  }

  final void addAndWrite(ListWriter vList)
  {
    add(vList);
    flush();
    writeHeader();
  }

  final void write()
  {
    flush();
    writeHeader();
  }

  void flush() {
    try
    {
      if (this.connection.getLogFile() != null) {
        this.connection.getLogFile().logApi(String.format("<<PersisterBuffer: Sending request %d>>", this.persisterFunction));
      }
      this.totalBufferWrites += 1;
      this.totalByteCount += this.buffer.getLength();
      // A buffer holding only a header is not sent, but it still counts as a buffer write and its
      // bytes still count. It is cleared as a sent buffer is, so the next header starts it again.
      if (this.objectCount > 0) {
        if (this.queueBuffers) {
          // put blocks while the queue is full. The queued buffer now belongs to its consumer, so
          // a new one is made and outMessage is pointed at it.
          this.bufferQueue.put(this.buffer);
          this.buffer = new BufferWrite(this.bufferSize, this.connection.connectionInfo.serverLocale);
          this.outMessage.wire = this.buffer;
        }
        else {
          int msgId = this.connection.messageCount.getCount();
          this.outMessage.send(msgId);
          this.buffer.clearList();
        }
      }
      else {
        this.buffer.clearList();
      }
      this.totalObjectCount += this.objectCount;
      this.objectCount = 0;
    }
    catch (SQLException | InterruptedException ex)
    {
      // Checked failures are rethrown unchecked, so add and write declare no exceptions.
      throw new RuntimeException(ex);
    }
  }

  final PersisterBuffer combine(PersisterBuffer otherBuffer) {
    try
    {
      // The other buffer's pending records are flushed first so its totals are complete before
      // they are added here; closing it then closes its connection.
      otherBuffer.flush();
      this.totalObjectCount += otherBuffer.totalObjectCount;
      this.totalByteCount += otherBuffer.totalByteCount;
      this.totalBufferWrites += otherBuffer.totalBufferWrites;
      otherBuffer.close();
      return this;
    }
    catch (Exception exception)
    {
      throw new PersisterException(exception.getMessage());
    }
  }

  /**
   * Flushes without writing a new header, since the buffer is closed right after; returns objects,
   * bytes and writes.
   */
  final long[] finish()
  {
    try {
      flush();
      long[] total = { this.totalObjectCount, this.totalByteCount, this.totalBufferWrites };
      close();
      return total;
    }
    catch (IOException exception)
    {
      throw new PersisterException(exception.getMessage());
    }
  }

  final long[] getStatistics()
  {
    return new long[] { this.totalObjectCount, this.totalByteCount, this.totalBufferWrites };
  }


  @Override
  public final void close()
      throws IOException
  {
    try
    {
      if (this.objectCount > 0) {
        flush();
      }
      // Persister builds its buffers on schemaManager.connection, so closing a buffer closes that
      // connection too.
      this.connection.close();
    } catch (Exception exception) {
      throw new IOException(exception);
    }
  }

  private final void writeHeader() {
    try
    {
      // Each buffer starts with the request header for persisterFunction, followed by the suffix
      // built from the schema.
      buffer.writeHeaderSYSIO(persisterFunction);
      buffer.append(this.headerSuffix);
    }
    catch (SQLException ex) {
      throw new RuntimeException(ex);
    }
  }
}
