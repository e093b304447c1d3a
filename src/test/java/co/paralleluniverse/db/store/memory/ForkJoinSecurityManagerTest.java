package co.paralleluniverse.db.store.memory;

import java.io.FilePermission;
import java.security.AccessControlException;
import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinPool;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The checks refuse file, network and socket access to fork-join pool threads and pass the rest
 * on; called directly, since installing the manager JVM-wide would disturb other tests.
 */
public class ForkJoinSecurityManagerTest {
    private final ForkJoinSecurityManager sm = new ForkJoinSecurityManager(null);

    /**
     * Returns whether the check threw AccessControlException; any other exception propagates to
     * the test.
     */
    private boolean refused(Runnable check) {
        try {
            check.run();
            return false;
        } catch (AccessControlException e) {
            return true;
        }
    }

    /**
     * Runs the check on the worker of a fresh one-thread fork-join pool, so the manager sees a
     * pool thread. The pool is shut down even when the check fails.
     */
    private boolean refusedInPool(final Runnable check) throws Exception {
        final ForkJoinPool pool = new ForkJoinPool(1);
        try {
            return pool.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return refused(check);
                }
            }).get();
        } finally {
            pool.shutdown();
        }
    }

    @Test
    public void refusesFileAndNetworkInPoolThreadsOnly() throws Exception {
        final Runnable write = new Runnable() {
            @Override
            public void run() {
                sm.checkWrite("/tmp/x");
            }
        };
        final Runnable connect = new Runnable() {
            @Override
            public void run() {
                sm.checkConnect("localhost", 80);
            }
        };
        final Runnable filePermission = new Runnable() {
            @Override
            public void run() {
                sm.checkPermission(new FilePermission("/tmp/x", "read"));
            }
        };
        final Runnable readClass = new Runnable() {
            @Override
            public void run() {
                sm.checkRead("/tmp/X.class");
            }
        };
        final Runnable runtimePermission = new Runnable() {
            @Override
            public void run() {
                sm.checkPermission(new RuntimePermission("getClassLoader"));
            }
        };
        // Each of these must be refused on the pool thread yet allowed on this ordinary test
        // thread.
        for (Runnable check : new Runnable[]{write, connect, filePermission}) {
            assertTrue(refusedInPool(check));
            assertFalse(refused(check));
        }
        // A class-file read and a non-file permission are let through even inside the pool.
        assertFalse(refusedInPool(readClass));
        assertFalse(refusedInPool(runtimePermission));
    }
}
