/*
 * Checks concurrent loading against one shared Persister. In the first test four threads each fill
 * a buffer of their own. In the second, two buffers feed a shared queue that a BufferWriter drains
 * to the server. Per-buffer counts are merged into PersisterStatistics, and its report is checked
 * against hand-worked numbers.
 */
package com.cyvodex.persister;

import com.cyvodex.jdbc.BufferWrite;
import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.persister.schemas.RecordSchema;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.jupiter.api.Assertions.*;

class ParallelLoadTest {
    private final StandIn standIn = new StandIn();
    private RecordSchema schema;

    /**
     * Registers a two-field schema under the given name and keeps it in the schema field, which
     * the worker threads read to build their records; the last argument sets the buffer size to
     * 64.
     */
    private Persister persister(String name) throws Exception {
        SchemaManager manager = standIn.manager();
        schema = manager.synchronizeSchema(SchemaBuilder.record().withName(name)
                .addField("thread", "int").addField("row", "int").complete());
        return Persister.createPersister(manager, schema, Persister.INDEX_MODE_DEFAULT, 64);
    }

    /**
     * Fifty rows of {thread, row}, so no two threads produce the same pair.
     */
    private static Object[][] rows(int thread) {
        Object[][] rows = new Object[50][];
        for (int row = 0; row < rows.length; row++) {
            rows[row] = new Object[]{thread, row};
        }
        return rows;
    }

    /**
     * A listing starts with the root line holding the counter, then one line per node; split drops
     * the trailing empty piece, so "^X=2\n^X(1)=..\n^X(2)=..\n" gives 3 pieces and 2 nodes, and an
     * empty listing gives 1 piece and 0.
     */
    private int stored(String global) {
        return standIn.list(global).split("\n").length - 1;
    }

    @Test
    void localBuffersPerThread() throws Exception {
        Persister persister = persister("par.Row");
        ConcurrentLinkedQueue<long[]> counts = new ConcurrentLinkedQueue<>();
        List<Thread> threads = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            int thread = t;
            threads.add(new Thread(() -> {
                PersisterBuffer local = persister.createLocalBuffer();
                Object[][] rows = rows(thread);
                Record[] records = new Record[20];
                for (int row = 0; row < records.length; row++) {
                    records[row] = new ArrayRecord(rows[row], schema);
                }
                // The six add and insert forms below cover rows 0 to 49: 10 + 10 + 1 + 1 + 8 + 20
                // = 50 per thread.
                persister.add(Arrays.copyOfRange(records, 0, 10), local);
                persister.add(Arrays.asList(records).subList(10, 20), local);
                persister.add(persister.serialize(rows[20]), local);
                persister.add(new ListWriter[]{persister.serialize(rows[21])}, local);
                persister.add(Arrays.copyOfRange(rows, 22, 30), local);
                persister.insert(Arrays.copyOfRange(rows, 30, 50), local);
                // Sends whatever the local buffer still holds, so its statistics include every row
                // before they are read.
                persister.flush(local);
                counts.add(persister.getStatistics(local).getCumulativeRaw());
            }));
        }
        threads.forEach(Thread::start);
        for (Thread thread : threads) {
            thread.join();
        }
        // Four threads times 50 rows gives 200 nodes.
        assertEquals(200, stored("^par.RowD"));
        PersisterStatistics total = new PersisterStatistics(1000, 3000, counts);
        // The Persister's own buffer was not used here, so merging its statistics leaves the total
        // at 200.
        total.addThreadStat(persister.getStatistics());
        assertEquals(200, total.getCumulativeRaw()[0]);
    }

    @Test
    void aQueueOfBuffersDrainedByABufferWriter() throws Exception {
        Persister persister = persister("queue.Row");
        LinkedBlockingQueue<BufferWrite> queue = new LinkedBlockingQueue<>();
        BufferWriter writer = BufferWriter.startBufferWriter(queue, standIn.dataSource);
        // Both buffers are given the queue, so their sends go to the writer started above.
        PersisterBuffer first = persister.createLocalBuffer(queue);
        PersisterBuffer second = persister.createLocalBuffer(queue);
        persister.insert(rows(1), first);
        persister.add(rows(2), second);
        persister.flush(second);
        // After the writer is stopped both batches are stored: 50 rows inserted through the first
        // buffer and 50 flushed from the second.
        writer.stopBufferWriter();
        assertEquals(100, stored("^queue.RowD"));
        writer.close();
        // Once closed, the writer throws when asked to stop again.
        assertThrows(PersisterException.class, writer::stopBufferWriter);

        // A second writer on the same queue, this time given a connection instead of a data
        // source; rows(3) adds 50 more, checked only after close.
        BufferWriter overConnection = BufferWriter.startBufferWriter(queue, standIn.connect());
        persister.insert(rows(3), first);
        overConnection.close();
        assertEquals(150, stored("^queue.RowD"));
    }

    @Test
    void statisticsFromAQueueReportTheirDuration() {
        // The first element of each array counts objects: 3000 + 1000 = 4000 over two queue
        // entries, reported as two threads.
        ConcurrentLinkedQueue<long[]> counts = new ConcurrentLinkedQueue<>(List.of(new long[]{3000, 300000, 3}, new long[]{1000, 100000, 1}));
        // The two times are 2000 ms apart, giving 2.00 seconds and 4000 / 2 = 2000 objects per
        // second.
        PersisterStatistics statistics = new PersisterStatistics(10_000, 12_000, counts);
        PrintStream out = System.out;
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        // The report is printed to System.out, so it is captured here and the original stream is
        // restored in finally even if reporting throws.
        System.setOut(new PrintStream(report));
        try {
            statistics.reportStatistics();
        } finally {
            System.setOut(out);
        }
        assertTrue(report.toString().startsWith("loaded 4,000 objects, using  2 threads in 2.00 seconds, 2,000 obj/sec"), report.toString());
    }
}
