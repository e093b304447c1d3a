/*
 * Each test wraps the plain concurrent base from setUp in an expiration decorator, changes
 * elements through the decorator, and checks what remains through both the decorator and the
 * underlying base. In the virtual-time test, time moves only when setCurrentTime is called, so
 * each step can be checked at an exact instant. The live test instead polls against the wall clock
 * until a deadline. tearDown shuts the underlying base down even after the live test has shut its
 * decorator.
 */
package co.paralleluniverse.spacebase.expiration;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.SpaceBase;
import co.paralleluniverse.spacebase.SpatialQueries;
import co.paralleluniverse.spacebase.SpatialToken;
import co.paralleluniverse.spacebase.Spaces;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The expiration decorators over a concurrent SpaceBase: virtual time, where setCurrentTime deletes
 * exactly the elements whose expiry has passed, and live time, where a background thread deletes
 * elements once their time to live runs out and stops at shutdown.
 */
public class ExpirationTest {
    private static final int DIMS = 2;
    private final Random rnd = new Random(5);
    private SpaceBase<Integer> base;

    @Before
    public void setUp() {
        // The decorators receive this base, so base.size() shows what they actually deleted.
        base = Spaces.builder(false, DIMS).build(Spaces.name());
    }

    @After
    public void tearDown() {
        base.shutdown();
    }

    private AABB box() {
        return Spaces.box(rnd, DIMS, 5);
    }

    @Test
    public void virtualTimeDeletesExactlyTheExpired() throws Exception {
        final SpaceBaseWithVirtualTimeExpiration<Integer> sb = new SpaceBaseWithVirtualTimeExpiration<Integer>(base);
        // Expiries count from this time: a 10 ms time to live set now expires at 1010.
        sb.setCurrentTime(1000);
        final SpatialToken a = sb.insert(1, box(), 10, TimeUnit.MILLISECONDS);   // 1010
        final SpatialToken b = sb.insert(2, box(), 2, TimeUnit.SECONDS);         // 3000
        final SpatialToken c = sb.insert(3, box(), 0, TimeUnit.MILLISECONDS);    // never
        final SpatialToken d = sb.insert(4, box(), 10, null);                    // never
        final SpatialToken e = sb.insert(5, box(), 10, TimeUnit.MILLISECONDS);   // moved to 1100
        final SpatialToken f = sb.insert(6, box(), 10, TimeUnit.MILLISECONDS);   // cancelled
        final SpatialToken g = sb.insert(7, box(), 10, TimeUnit.MILLISECONDS);   // deleted first
        final SpatialToken h = sb.insert(8, box(), 10, TimeUnit.MILLISECONDS);   // moved to 1050
        final SpatialToken i = sb.insert(9, box(), 10, TimeUnit.MILLISECONDS);   // cancelled, no unit
        final AABB moved = box();
        // Moving e also sets its time to live to 100 ms from 1000, which is 1100, and its new
        // bounds must be readable at once.
        sb.update(e, moved, 100, TimeUnit.MILLISECONDS).join();
        assertEquals(moved, sb.getElement(e).getBounds());
        sb.updateTimeToLive(f, 0, TimeUnit.MILLISECONDS);
        sb.updateTimeToLive(h, 50, TimeUnit.MILLISECONDS);
        sb.updateTimeToLive(i, 10, null);
        // Deleting g before any time passes leaves nine inserted minus one, so 8 elements when the
        // clock next moves.
        sb.delete(g).join();

        // At exactly 1010, a's expiry has not yet passed; only at 1011 is it deleted, bringing the
        // count to 7.
        sb.setCurrentTime(1010);
        assertTrue("expires only after its time", sb.contains(a));
        assertEquals(8, sb.size());
        sb.setCurrentTime(1011);
        assertFalse(sb.contains(a));
        assertEquals(7, sb.size());
        // 1051 is past h's 1050 but before e's 1100, so h goes and e stays.
        sb.setCurrentTime(1051);
        assertFalse(sb.contains(h));
        assertTrue(sb.contains(e));
        sb.setCurrentTime(1101);
        assertFalse(sb.contains(e));
        assertTrue(sb.contains(b));
        // At 5000, b's expiry of 3000 has passed; what remains is exactly the four elements whose
        // expiry was never set or was cancelled: 3, 4, 6 and 9.
        sb.setCurrentTime(5000);
        assertFalse(sb.contains(b));
        assertEquals(new HashSet<Integer>(Arrays.asList(3, 4, 6, 9)), Spaces.query(sb, SpatialQueries.ALL_QUERY));
        assertTrue(sb.contains(c) && sb.contains(d) && sb.contains(f) && sb.contains(i));
        // Even after c is moved with a negative time to live, a far-off time leaves all four
        // elements in the underlying base.
        sb.update(c, box(), -1, TimeUnit.MILLISECONDS).join();
        sb.setCurrentTime(Long.MAX_VALUE / 2);
        assertEquals(4, base.size());
    }

    /**
     * Finds threads by name, which is the only way the test has to reach the decorator's
     * background thread.
     */
    private static Set<Thread> expirationThreads() {
        final Set<Thread> threads = new HashSet<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("sb-expiration-thread"))
                threads.add(t);
        }
        return threads;
    }

    @Test
    public void liveExpirationDeletesInTheBackground() throws Exception {
        // Taking the set before and after construction separates the one thread this decorator
        // starts from any threads left by other tests.
        final Set<Thread> before = expirationThreads();
        final SpaceBaseWithLiveExpiration<Integer> sb = new SpaceBaseWithLiveExpiration<Integer>(base);
        final Set<Thread> started = expirationThreads();
        started.removeAll(before);
        assertEquals(1, started.size());
        final SpatialToken gone = sb.insert(1, box(), 150, TimeUnit.MILLISECONDS);
        final SpatialToken stays = sb.insert(2, box());
        final SpatialToken cancelled = sb.insert(3, box(), 150, TimeUnit.MILLISECONDS);
        sb.updateTimeToLive(cancelled, 0, TimeUnit.MILLISECONDS);
        // Element 4 is deleted before its 100 ms expiry; element 5, due at 300 ms, comes after it
        // in time.
        final SpatialToken deleted = sb.insert(4, box(), 100, TimeUnit.MILLISECONDS);
        sb.delete(deleted).join();
        final SpatialToken later = sb.insert(5, box(), 300, TimeUnit.MILLISECONDS);
        // Right after the inserts, nothing has expired yet, and only the deleted element 4 is
        // absent.
        assertEquals(new HashSet<Integer>(Arrays.asList(1, 2, 3, 5)), Spaces.query(sb, SpatialQueries.ALL_QUERY));

        // Polls every 20 ms for up to 3 seconds until both timed elements are gone, well beyond
        // their 150 and 300 ms.
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
        while ((sb.contains(gone) || sb.contains(later)) && System.nanoTime() < deadline)
            Thread.sleep(20);
        assertFalse(sb.contains(gone));
        assertFalse("expiry goes on after a deleted element's entry", sb.contains(later));
        assertTrue(sb.contains(stays));
        assertTrue(sb.contains(cancelled));
        // Only stays and cancelled remain in the underlying base.
        assertEquals(2, base.size());

        sb.shutdown();
        final Thread thread = started.iterator().next();
        // Waits up to 3 seconds for the thread to end after shutdown.
        thread.join(3000);
        assertFalse("shutdown stops the expiration thread", thread.isAlive());
    }
}
