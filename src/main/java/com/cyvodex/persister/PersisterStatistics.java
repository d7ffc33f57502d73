/*
 * Gathers object, byte and buffer counts from load runs, both per thread and summed, together with
 * start and stop times in milliseconds. An instance can start empty and grow through
 * addThreadStat, or be built from one three-element array or from a queue of such arrays collected
 * from several threads. Every array uses the order objects, bytes, buffers. reportStatistics
 * derives the duration, the rates and the average object size from the summed totals and prints
 * them to standard output.
 */
package com.cyvodex.persister;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PersisterStatistics {
    /**
     * Totals for one thread or one run. The constructor takes objects, bytes and buffers in that
     * order, the same order as the long arrays passed to the outer constructors.
     */
    static class LoadStat
    {
        long objectCount; // count of objects stored
        long byteCount; // count of bytes sent to server
        long bufferWrites; // count of buffers sent to server

        LoadStat(long oc, long tb, long tbk) {
            objectCount = oc;  byteCount = tb;  bufferWrites = tbk;
        }
    }

    /**
     * For instances built by these constructors and addThreadStat, this is the sum of every entry
     * in threadStats; the report prints threadStats.size() as the thread count.
     */
    LoadStat cumulativeStats; // count, total bytes, total buffers
    List<LoadStat> threadStats;
    long startTime; // milliseconds
    long stopTime;  // milliseconds

    public PersisterStatistics () {
        threadStats = new ArrayList<LoadStat>();   // List of stats for each thread
        cumulativeStats = new LoadStat(0, 0, 0);
        startTime = 0;
        stopTime  = 0;
    }

    // when we have only one thread
    public PersisterStatistics (long st, long sto, long[] cs) {
        threadStats = new ArrayList<LoadStat>();   // List of stats for each thread
        threadStats.add(0, new LoadStat(cs[0], cs[1], cs[2]));
        cumulativeStats = new LoadStat(cs[0], cs[1], cs[2]);
        startTime = st;
        stopTime  = sto;
    }

    /**
     * Each queued array needs at least three elements, in the order objects, bytes, buffers. The
     * queue's iterator is weakly consistent, so arrays added while this loop runs may not be seen.
     */
    public PersisterStatistics (long st, long sto, ConcurrentLinkedQueue<long[]> clq) {
        long csOC = 0, csTB = 0, csBK = 0;
        threadStats = new ArrayList<LoadStat>();

        for (long[] cs: clq) {
            LoadStat ls = new LoadStat(cs[0], cs[1], cs[2]);
            csOC = csOC + cs[0];
            csTB = csTB + cs[1];
            csBK = csBK + cs[2];
            threadStats.add(ls);
        }
        cumulativeStats = new LoadStat(csOC, csTB, csBK);
        startTime = st;
        stopTime  = sto;
    }

    // synchronized in case it is called by multiple threads
    public synchronized void addThreadStat (PersisterStatistics ps) {
        cumulativeStats.objectCount += ps.cumulativeStats.objectCount;
        cumulativeStats.bufferWrites += ps.cumulativeStats.bufferWrites;
        cumulativeStats.byteCount += ps.cumulativeStats.byteCount;
        threadStats.add(new LoadStat(ps.cumulativeStats.objectCount,
                ps.cumulativeStats.byteCount, ps.cumulativeStats.bufferWrites));
    }

    /**
     * Returns the totals in the array order the constructors accept, so the result can be passed
     * back in as new PersisterStatistics(start, stop, raw).
     */
    public long[] getCumulativeRaw () {
        return new long[] { cumulativeStats.objectCount,
                cumulativeStats.byteCount,
                cumulativeStats.bufferWrites };
    }

    /**
     * Is 0 when neither time has been set, and negative when the stop time is earlier than the
     * start time.
     */
    public long getDuration() { return stopTime - startTime; }

    public long getStartTime () { return startTime; }

    public void setStartTime (long st) {  startTime = st; }

    public long getStopTime () { return stopTime; }

    public void setStopTime (long sp) { stopTime = sp; }

    List<LoadStat> getThreadStats() { return threadStats; }

    public void reportStatistics() {
        final float rMilliseconds = 1000.0f;
        final float rKB = 1024.0f;
        final float rMB = rKB*rKB;

        long duration = getDuration();
        float dSeconds = duration / rMilliseconds;
        // Both rates are 0 when duration is not positive, which avoids division by zero. For
        // example, 5,000 objects over 2,500 ms gives 5,000 * 1000.0 / 2,500 = 2,000 obj/sec.
        long objsPerSecond = duration > 0 ? (long)(cumulativeStats.objectCount*1000.0/duration) : 0;
        // byteCount/duration is long division, giving whole bytes per millisecond before scaling;
        // for example, 2,097,152 bytes in 1,000 ms gives 2,097 * 1000 / 1,048,576, about 2.0
        // MB/sec.
        float mbPerSecond = duration > 0 ? (cumulativeStats.byteCount/duration)*rMilliseconds/rMB : 0;
        // Uses integer division, so 10,000 bytes over 3 objects gives 3,333.
        long avgObjectSize = cumulativeStats.objectCount > 0 ? cumulativeStats.byteCount/cumulativeStats.objectCount : 0;

        System.out.format("loaded %,d objects, using %,2d threads in %,.2f seconds, %,d obj/sec, %,2f MB/sec%n",
                cumulativeStats.objectCount, threadStats.size(), dSeconds, objsPerSecond, mbPerSecond);
        System.out.format("load() executed on %d threads...%n", threadStats.size());
        System.out.format("%nElapsed time (seconds)   = %,14.2f", dSeconds);
        System.out.format("%nNumber of objects stored = %,14d", cumulativeStats.objectCount);
        System.out.format("%nStore rate (obj/sec)     = %,14d", objsPerSecond);
        System.out.format("%nTotal bytes written      = %,14d", cumulativeStats.byteCount);
        System.out.format("%nTotal buffers written    = %,14d", cumulativeStats.bufferWrites);
        System.out.format("%nMB per second            = %,14.2f", mbPerSecond);
        System.out.format("%n%nAvg object size        = %,14d%n%n", avgObjectSize);
    }
}
