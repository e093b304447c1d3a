// Replacement for the outside library class co.paralleluniverse.common.monitoring.Counter: a thread-safe counter over LongAdder.
package co.paralleluniverse.common.monitoring;

import java.util.concurrent.atomic.LongAdder;

public class Counter {
    private final LongAdder adder = new LongAdder();

    public void inc() {
        adder.increment();
    }

    public void add(long x) {
        adder.add(x);
    }

    public long get() {
        return adder.sum();
    }

    public void reset() {
        adder.reset();
    }
}
