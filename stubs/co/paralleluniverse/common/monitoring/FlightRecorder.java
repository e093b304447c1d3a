// Replacement for the outside library class co.paralleluniverse.common.monitoring.FlightRecorder: a debug trace kept in a bounded ring per thread.
package co.paralleluniverse.common.monitoring;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FlightRecorder {
    private static final int RING_SIZE = 4096;
    private final String name;
    private final Queue<ThreadRecorder> recorders = new ConcurrentLinkedQueue<ThreadRecorder>();
    private final ThreadLocal<ThreadRecorder> threadRecorder = new ThreadLocal<ThreadRecorder>() {
        @Override
        protected ThreadRecorder initialValue() {
            final ThreadRecorder r = new ThreadRecorder(Thread.currentThread().getName());
            recorders.add(r);
            return r;
        }
    };
    private volatile boolean stopped;

    public FlightRecorder(String name) {
        this.name = name;
    }

    public ThreadRecorder get() {
        return threadRecorder.get();
    }

    /**
     * Later records are dropped, so the rings keep the state at the time of the stop.
     */
    public void stop() {
        stopped = true;
    }

    /**
     * Writes all threads' messages, oldest first, to the file, or to System.err if the name is null.
     */
    public void dump(String fileName) {
        final List<Entry> entries = new ArrayList<Entry>();
        for (ThreadRecorder r : recorders)
            r.collect(entries);
        Collections.sort(entries, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return Long.compare(a.nanos, b.nanos);
            }
        });

        PrintStream out = System.err;
        if (fileName != null) {
            try {
                out = new PrintStream(fileName);
            } catch (FileNotFoundException e) {
                System.err.println("Cannot write flight recorder dump to " + fileName + ": " + e);
            }
        }
        out.println("FLIGHT RECORDER " + name + " (" + entries.size() + " messages)");
        final long start = entries.isEmpty() ? 0 : entries.get(0).nanos;
        for (Entry e : entries) {
            String msg;
            try {
                msg = String.valueOf(e.message);
            } catch (RuntimeException ex) {
                msg = "<toString failed: " + ex + ">";
            }
            out.println(((e.nanos - start) / 1000) + "us [" + e.thread + "] " + e.level + " " + msg);
        }
        out.flush();
        if (out != System.err)
            out.close();
    }

    /**
     * Nothing is registered with JMX, so there is nothing to undo.
     */
    public void unregisterMBean() {
    }

    @Override
    public String toString() {
        return "FlightRecorder{" + name + "}";
    }

    private static final class Entry {
        final long nanos;
        final String thread;
        final int level;
        final FlightRecorderMessage message;

        Entry(long nanos, String thread, int level, FlightRecorderMessage message) {
            this.nanos = nanos;
            this.thread = thread;
            this.level = level;
            this.message = message;
        }
    }

    public final class ThreadRecorder {
        private final String threadName;
        private final Entry[] ring = new Entry[RING_SIZE];
        private volatile long count;
        private Object aux;

        ThreadRecorder(String threadName) {
            this.threadName = threadName;
        }

        public void record(int level, FlightRecorderMessage message) {
            if (stopped)
                return;
            final long c = count;
            ring[(int) (c % RING_SIZE)] = new Entry(System.nanoTime(), threadName, level, message);
            count = c + 1;
        }

        public Object getAux() {
            return aux;
        }

        public void setAux(Object aux) {
            this.aux = aux;
        }

        void collect(List<Entry> out) {
            final long c = count;
            for (long i = Math.max(0, c - RING_SIZE); i < c; i++) {
                final Entry e = ring[(int) (i % RING_SIZE)];
                if (e != null)
                    out.add(e);
            }
        }
    }
}
