/*
 * setUp builds a parallel base and fills it with N boxes from inside a fiber, keeping boxes and
 * tokens in step as SpaceBaseTest does: index i is the element, and a null box marks a deleted
 * one. Tests run their calls through inFiber, which blocks the test thread until the fiber ends
 * and rethrows what it threw, so assertions made inside the fiber fail the test. After changing
 * elements, a test updates boxes to match and calls verifyContents. That check compares the size,
 * a full query and every token against the array.
 */
package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.api.DbExecutors;
import co.paralleluniverse.db.quasar.Sync;
import co.paralleluniverse.fibers.DefaultFiberPool;
import co.paralleluniverse.fibers.Fiber;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.BoundedSpatialQuery;
import co.paralleluniverse.spacebase.ElementAndBounds;
import co.paralleluniverse.spacebase.ElementUpdater;
import co.paralleluniverse.spacebase.SpatialModifyingVisitor;
import co.paralleluniverse.spacebase.SpatialQueries;
import co.paralleluniverse.spacebase.SpatialQuery;
import co.paralleluniverse.spacebase.SpatialToken;
import co.paralleluniverse.spacebase.SpatialVisitor;
import co.paralleluniverse.spacebase.Spaces;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import static org.junit.Assert.*;

/**
 * The fiber-blocking API of the quasar SpaceBaseBuilder and SpaceBase: every call is made inside a
 * Fiber, as a user would, on a small base in parallel mode (the only mode this builder has), one
 * synchronous call at a time, and results are checked against brute force over the same boxes.
 */
public class FiberSpaceBaseTest {
    private static final int DIMS = 2;
    private static final int N = 30;
    @Rule
    public final Timeout timeout = Timeout.seconds(20);
    private final Random rnd = new Random(23);
    private SpaceBase<Integer> sb;
    private AABB[] boxes;
    private SpatialToken[] tokens;

    /**
     * Fiber.join wraps whatever the body threw in an ExecutionException; the cause is rethrown as
     * it was, so an AssertionError raised in the fiber reaches JUnit unwrapped.
     */
    private static <V> V inFiber(Callable<V> body) throws Exception {
        try {
            return new Fiber<V>(body).start().join();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception)
                throw (Exception) e.getCause();
            throw (Error) e.getCause();
        }
    }

    /**
     * Parallel mode with 2 threads, the executor used both by this base and by the second base of
     * the join test.
     */
    private static SpaceBaseBuilder builder() {
        return new SpaceBaseBuilder().setDimensions(DIMS).setExecutor(DbExecutors.parallel(2));
    }

    @Before
    public void setUp() throws Exception {
        sb = builder().build(Spaces.name());
        boxes = new AABB[N];
        tokens = new SpatialToken[N];
        // The inserts go through a fiber like every other call, and the arrays are filled in the
        // same loop.
        inFiber(() -> {
            for (int i = 0; i < N; i++) {
                boxes[i] = Spaces.box(rnd, DIMS, 10);
                tokens[i] = sb.insert(i, boxes[i]);
            }
            return null;
        });
    }

    @After
    public void tearDown() {
        sb.shutdown();
    }

    /**
     * A plain query returns read-only results only, so the for-update set must be empty; the
     * result set is closed before returning.
     */
    private static Set<Integer> readAll(SpaceBase<Integer> base, SpatialQuery<Object> q) throws Exception {
        final ResultSet<Integer> rs = base.query(q);
        final Set<Integer> found = new HashSet<Integer>();
        for (Integer i : rs.getResultReadOnly())
            found.add(i);
        assertTrue(rs.getResultForUpdate().isEmpty());
        rs.close();
        return found;
    }

    /**
     * The base's contents (read through a fiber) equal the boxes array, element by element.
     */
    private void verifyContents() throws Exception {
        inFiber(() -> {
            final Set<Integer> left = Spaces.all(boxes);
            assertEquals(left.size(), sb.size());
            assertEquals(left, readAll(sb, SpatialQueries.ALL_QUERY));
            for (int i = 0; i < boxes.length; i++) {
                if (boxes[i] == null)
                    assertFalse(sb.contains(tokens[i]));
                else
                    assertEquals(new ElementAndBounds<Integer>(i, boxes[i]), sb.getElement(tokens[i]));
            }
            return null;
        });
    }

    private AABB shrink(AABB a) {
        // Keeps the lower corner and halves both sides: [10, 20] × [4, 8] becomes [10, 15] × [4,
        // 6], so the new box lies inside the old one.
        return AABB.create(a.min(0), a.min(0) + (a.max(0) - a.min(0)) / 2, a.min(1), a.min(1) + (a.max(1) - a.min(1)) / 2);
    }

    @Test
    public void buildUsesTheFiberPoolAndRefusesAThreadPool() throws Exception {
        final SpaceBaseBuilder builder = new SpaceBaseBuilder().setDimensions(DIMS);
        // A thread-pool executor is refused with IllegalArgumentException; after the refusal,
        // build still yields the default fiber pool as executor and parallel mode.
        try {
            builder.setExecutor(DbExecutors.concurrent(1));
            fail("ThreadPoolExecutor accepted");
        } catch (IllegalArgumentException expected) {
        }
        final SpaceBase<Integer> base = builder.build(Spaces.name());
        try {
            assertSame(DefaultFiberPool.getInstance(), builder.getExecutor());
            assertTrue(builder.isParallel());
            final AABB box = Spaces.box(rnd, DIMS, 3);
            final int size = inFiber(() -> {
                final SpatialToken t = base.insert(7, box);
                assertEquals(new ElementAndBounds<Integer>(7, box), base.getElement(t));
                return base.size();
            });
            assertEquals(1, size);
        } finally {
            base.shutdown();
        }
    }

    @Test
    public void insertFindUpdateAndDelete() throws Exception {
        verifyContents();
        inFiber(() -> {
            for (int i = 0; i < N; i++) {
                final SpatialToken found = sb.find(i, boxes[i]);
                assertEquals(new ElementAndBounds<Integer>(i, boxes[i]), sb.getElement(found));
            }
            // Element N + 100 was never inserted, so its token resolves to no element.
            assertNull(sb.getElement(sb.find(N + 100, boxes[0])));
            // Every third element (0, 3, …, 27) is moved and every fourth from 1 (1, 5, …, 29) is
            // deleted; 9 and 21 are moved and then deleted, and boxes records both steps in order.
            // Each returned Sync must already be done when the call returns.
            for (int i = 0; i < N; i += 3) {
                boxes[i] = Spaces.box(rnd, DIMS, 10);
                final Sync s = sb.update(tokens[i], boxes[i]);
                assertTrue(s.isDone());
            }
            for (int i = 1; i < N; i += 4) {
                assertTrue(sb.delete(tokens[i]).isDone());
                boxes[i] = null;
            }
            return null;
        });
        verifyContents();
    }

    @Test
    public void queriesReturnResultSetsAndVisitElements() throws Exception {
        final AABB rect = Spaces.box(rnd, DIMS, 50);
        final Set<Integer> expected = Spaces.bruteForce(boxes, a -> a.intersects(rect));
        // A non-empty expectation keeps the comparison from passing on two empty sets.
        assertFalse(expected.isEmpty());
        inFiber(() -> {
            assertEquals(expected, readAll(sb, SpatialQueries.intersect(rect)));
            assertEquals(Spaces.all(boxes), readAll(sb, SpatialQueries.ALL_QUERY));
            final Set<Integer> visited = new HashSet<Integer>();
            // The visitor form of the same query must see the same elements; it is joined before
            // the comparison.
            sb.query(SpatialQueries.intersect(rect), new SpatialVisitor<Integer>() {
                @Override
                public void visit(Integer elem, SpatialToken token) {
                    synchronized (visited) {
                        visited.add(elem);
                    }
                }

                @Override
                public void done() {
                }
            }).join();
            assertEquals(expected, visited);
            return null;
        });
    }

    @Test
    public void boundedTransactionAndQueryForUpdateSplitTheResults() throws Exception {
        final AABB rect = Spaces.box(rnd, DIMS, 60);
        final Set<Integer> inside = Spaces.bruteForce(boxes, a -> rect.contains(a));
        assertFalse(inside.isEmpty());
        final AABB readRect = Spaces.box(rnd, DIMS, 50);
        final AABB updateRect = Spaces.box(rnd, DIMS, 50);
        final Set<Integer> forUpdate = Spaces.bruteForce(boxes, a -> a.intersects(updateRect));
        final Set<Integer> readOnly = Spaces.bruteForce(boxes, a -> a.intersects(readRect) && !a.intersects(updateRect));
        inFiber(() -> {
            // transaction puts every match in the for-update set and none in the read-only one.
            ResultSet<Integer> rs = sb.transaction(SpatialQueries.contained(rect));
            assertTrue(rs.getResultReadOnly().isEmpty());
            assertEquals(inside, elements(rs.getResultForUpdate()));
            rs.close();
            // Elements matching the update query go to the for-update set even if they also match
            // the read query, while read-only holds the rest of the read matches; this holds in
            // both atomic and non-atomic mode.
            for (boolean atomic : new boolean[]{false, true}) {
                rs = sb.queryForUpdate(SpatialQueries.intersect(readRect), SpatialQueries.intersect(updateRect), atomic);
                assertEquals(readOnly, rs.getResultReadOnly());
                assertEquals(forUpdate, elements(rs.getResultForUpdate()));
                rs.close();
            }
            return null;
        });
        // Closing the result sets without updating anything must leave the base unchanged.
        verifyContents();
    }

    private static Set<Integer> elements(Set<ElementUpdater<Integer>> updaters) {
        final Set<Integer> result = new HashSet<Integer>();
        for (ElementUpdater<Integer> eu : updaters)
            result.add(eu.elem());
        return result;
    }

    /**
     * Shrinks every visited element and records which ones it saw.
     */
    private SpatialModifyingVisitor<Integer> shrinker(final Set<Integer> seen) {
        // The record in seen and the change to boxes happen together under the lock; eu.update
        // then applies the shrunk box.
        return new SpatialModifyingVisitor<Integer>() {
            @Override
            public void visit(ElementUpdater<Integer> eu) {
                synchronized (seen) {
                    seen.add(eu.elem());
                    boxes[eu.elem()] = shrink(boxes[eu.elem()]);
                }
                eu.update(boxes[eu.elem()]);
            }

            @Override
            public void done() {
            }
        };
    }

    @Test
    public void modifyingVisitorsChangeTheMatchedElements() throws Exception {
        final AABB rect = Spaces.box(rnd, DIMS, 50);
        // Built once, so form 2's expected set and its transaction use the same query object, with
        // queryElement acting as the brute-force test.
        final BoundedSpatialQuery<Object> contained = SpatialQueries.contained(Spaces.box(rnd, DIMS, 60));
        for (int f = 0; f < 3; f++) {
            final int form = f;
            // Each form's expectation is computed from the boxes as the earlier forms left them,
            // since boxes already holds their shrunk bounds.
            final Set<Integer> expected = form == 2
                    ? Spaces.bruteForce(boxes, a -> contained.queryElement(a, null))
                    : Spaces.bruteForce(boxes, a -> a.intersects(rect));
            final Set<Integer> seen = new HashSet<Integer>();
            inFiber(() -> {
                // Form 0 is queryForUpdate without the atomic flag, form 1 is queryForUpdate with
                // it set true, and form 2 is a transaction over a contained query.
                if (form == 0)
                    sb.queryForUpdate(SpatialQueries.intersect(rect), shrinker(seen)).join();
                else if (form == 1)
                    sb.queryForUpdate(SpatialQueries.intersect(rect), true, shrinker(seen)).join();
                else
                    sb.transaction(contained, shrinker(seen)).join();
                return null;
            });
            assertEquals("form " + form, expected, seen);
            verifyContents();
        }
    }

    @Test
    public void theFourJoinsMatchBruteForce() throws Exception {
        final SpaceBase<Integer> other = builder().build(Spaces.name());
        try {
            final AABB[] otherBoxes = new AABB[N];
            final AABB region = Spaces.box(rnd, DIMS, 50);
            final SpatialQuery<Object> inRegion = SpatialQueries.intersect(region);
            inFiber(() -> {
                for (int i = 0; i < N; i++) {
                    otherBoxes[i] = Spaces.box(rnd, DIMS, 10);
                    other.insert(i, otherBoxes[i]);
                }
                Spaces.Pairs v = new Spaces.Pairs();
                // Pairs rejects a pair reported twice in the same order; equal sizes after
                // unordered also rule out a pair reported once in each order.
                sb.join(SpatialQueries.intersect(), v).join();
                assertFalse(v.pairs.isEmpty());
                assertEquals(Spaces.pairs(boxes, boxes, 0, null, true), Spaces.unordered(v.pairs));
                assertEquals(Spaces.pairs(boxes, boxes, 0, null, true).size(), v.pairs.size());
                v = new Spaces.Pairs();
                // With a region query, only pairs whose boxes both intersect region count.
                sb.join(inRegion, SpatialQueries.intersect(), v).join();
                assertEquals(Spaces.pairs(boxes, boxes, 0, region, true), Spaces.unordered(v.pairs));
                v = new Spaces.Pairs();
                // Joining with other gives ordered pairs with this base's element first, compared
                // without normalizing.
                sb.join(other, SpatialQueries.intersect(), v).join();
                assertFalse(v.pairs.isEmpty());
                assertEquals(Spaces.pairs(boxes, otherBoxes, 0, null, false), v.pairs);
                v = new Spaces.Pairs();
                sb.join(other, inRegion, SpatialQueries.intersect(), v).join();
                assertEquals(Spaces.pairs(boxes, otherBoxes, 0, region, false), v.pairs);
                return null;
            });
        } finally {
            other.shutdown();
        }
    }

    @Test
    public void asynchronousStrandJoinsAllPendingOperations() throws Exception {
        final AABB[] added = new AABB[4];
        final SpatialToken[] addedTokens = new SpatialToken[added.length];
        inFiber(() -> {
            // The asynchronous flag starts false and is set for the current strand only.
            assertFalse(sb.isCurrentStrandAsynchronous());
            sb.setCurrentStrandAsynchronous(true);
            assertTrue(sb.isCurrentStrandAsynchronous());
            for (int i = 0; i < added.length; i++) {
                added[i] = Spaces.box(rnd, DIMS, 10);
                addedTokens[i] = sb.insert(N + i, added[i]);
            }
            // Waits for the four asynchronous inserts before the flag goes back to false.
            sb.joinAllPendingOperations();
            sb.setCurrentStrandAsynchronous(false);
            return null;
        });
        // A second fiber is a new strand: its flag is false, and it must see all N + 4 elements.
        inFiber(() -> {
            assertFalse("the flag is per strand", sb.isCurrentStrandAsynchronous());
            assertEquals(N + added.length, sb.size());
            for (int i = 0; i < added.length; i++)
                assertEquals(new ElementAndBounds<Integer>(N + i, added[i]), sb.getElement(addedTokens[i]));
            return null;
        });
    }

    @Test
    public void timedJoinOfAFailedOperationThrows() throws Exception {
        inFiber(() -> {
            sb.setCurrentStrandAsynchronous(true);
            final Sync s = sb.query(SpatialQueries.ALL_QUERY, new SpatialVisitor<Integer>() {
                @Override
                public void visit(Integer elem, SpatialToken token) {
                    throw new IllegalStateException("visitor failed");
                }

                @Override
                public void done() {
                }
            });
            // Waiting for isDone first means the timed join below meets a finished, failed
            // operation rather than timing out.
            while (!s.isDone())
                Thread.sleep(5);
            Throwable thrown = null;
            try {
                // The timed join must rethrow the visitor's IllegalStateException; catching
                // Throwable lets the assertion report whatever came out instead.
                s.join(5, TimeUnit.SECONDS);
            } catch (Throwable t) {
                thrown = t;
            }
            assertTrue("the failed query joined as a success: " + thrown, thrown instanceof IllegalStateException);
            return null;
        });
    }

    @Test
    public void fromWrapsTheSameTree() throws Exception {
        // from gives a second handle on sb's tree: same name, same contents, and an insert through
        // it shows up in sb.
        final SpaceBase<Integer> view = SpaceBaseBuilder.from(sb);
        final AABB box = Spaces.box(rnd, DIMS, 10);
        inFiber(() -> {
            assertEquals(Spaces.all(boxes), readAll(view, SpatialQueries.ALL_QUERY));
            assertEquals(sb.getName(), view.getName());
            final SpatialToken t = view.insert(N, box);
            assertEquals(new ElementAndBounds<Integer>(N, box), sb.getElement(t));
            assertEquals(N + 1, sb.size());
            return null;
        });
    }

    @Test
    public void closeableUpdatersApplyTheirChanges() throws Exception {
        inFiber(() -> {
            // Each single-element updater is closed after its change, one updating and one
            // deleting; verifyContents at the end checks that both took effect.
            ElementUpdater1<Integer> updater = sb.update(tokens[0]);
            assertEquals(Integer.valueOf(0), updater.elem());
            boxes[0] = shrink(boxes[0]);
            updater.update(boxes[0]);
            updater.close();
            updater = sb.update(tokens[1]);
            updater.delete();
            boxes[1] = null;
            updater.close();

            // A store-wide transaction mixes an update, a delete and an insert; after close, the
            // inserted element is readable.
            final StoreUpdater1<Integer> txn = sb.transaction();
            boxes[2] = shrink(boxes[2]);
            txn.update(tokens[2], boxes[2]);
            txn.delete(tokens[3]);
            boxes[3] = null;
            final AABB added = Spaces.box(rnd, DIMS, 10);
            final SpatialToken token = txn.insert(100, added);
            txn.close();
            assertEquals(new ElementAndBounds<Integer>(100, added), sb.getElement(token));
            // Removing element 100 keeps the base in line with the boxes array, which has no slot
            // for it.
            sb.delete(token);

            // Element 4 is deleted only if its box lies within [0, 100] on both axes, and boxes[4]
            // is cleared in the same branch, so the final check holds either way.
            final AABB region = AABB.create(0, 100, 0, 100);
            final ResultSet<Integer> rs = sb.transaction(SpatialQueries.contained(region));
            for (ElementUpdater<Integer> u : rs.getResultForUpdate()) {
                if (u.elem() == 4) {
                    u.delete();
                    boxes[4] = null;
                }
            }
            rs.close();
            return null;
        });
        verifyContents();
    }

    @Test
    public void threadViewWaitsOnTheFiberSyncs() throws Exception {
        // A thread-based view of the same base, used from the test thread rather than from a
        // fiber.
        final co.paralleluniverse.spacebase.SpaceBase<Integer> view = co.paralleluniverse.spacebase.SpaceBaseBuilder.from(sb);
        view.setCurrentThreadAsynchronous(true);
        boxes[0] = shrink(boxes[0]);
        // With the thread marked asynchronous, the update is waited on through get, for up to 5
        // seconds.
        view.update(tokens[0], boxes[0]).get(5, TimeUnit.SECONDS);
        view.setCurrentThreadAsynchronous(false);
        verifyContents();
    }
}
