package co.paralleluniverse.db.store.realtime;

/**
 * A read-write lock optimized for <i>very</i> short term locking. Uses a simple
 * counter to keep track of readers. (Incrementing/decrementing a counter is pretty fast,
 * but scanning a fair readers queue is most certainly not). 
 * Since the locks are short term we assume a writer can afford waiting a little more,
 * especially so, since this implementation does not guarantee progress by <i>any threads</i>.
 */
public class ReadWriteLock {
    /**
     * Both fields are read and changed only while holding this object's monitor. readers counts
     * shared holds and writer marks the single exclusive hold.
     */
    private boolean writer;
    private int readers;
    
    /**
     * An interrupt while waiting does not end the wait; the interrupt flag is restored once the
     * read lock is held.
     */
    public synchronized void read() {
        boolean interrupted = false;
        while (true) {
            try {
                readInterruptibly();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
    }
    
    public synchronized void readInterruptibly() throws InterruptedException {
        while (writer)
            wait();
        readers++;
    }
    
    public synchronized boolean tryRead() {
        if (writer)
            return false;
        readers++;
        return true;
    }
    
    /**
     * Only the last reader to leave wakes a waiter, and notify wakes just one thread.
     */
    public synchronized void unlockRead() {
        readers--;
        if (readers == 0)
            notify();
    }
    
    public synchronized void write() {
        boolean interrupted = false;
        while (true) {
            try {
                writeInterruptibly();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
    }
    
    public synchronized void writeInterruptibly() throws InterruptedException {
        while (writer  || readers > 0)
            wait();
        writer = true;
    }
    
    public synchronized boolean tryWrite() {
        if (writer || readers > 0)
            return false;
        writer = true;
        return true;
    }
    
    /**
     * notifyAll because readers and writers may both be waiting; each one rechecks its own loop
     * condition.
     */
    public synchronized void unlockWriter() {
        writer = false;
        notifyAll();
    }
    
    /**
     * Returns -1 when write-held, 1 when at least one reader holds it, and 0 when free.
     */
    public synchronized int getLock() {
        if(writer)
            return -1;
        else {
            if(readers > 0)
                return 1;
            return 0;
        }
    }
}
