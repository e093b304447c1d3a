// Replacement for the outside library class jsr166e.ForkJoinTask: hands on to java.util.concurrent.ForkJoinTask.
package jsr166e;

public abstract class ForkJoinTask<V> extends java.util.concurrent.ForkJoinTask<V> {
}
