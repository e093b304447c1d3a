package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.api.Sync;
import co.paralleluniverse.spacebase.expiration.SpaceBaseWithVirtualTimeExpiration;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import static org.junit.Assert.*;

/**
 * Update by visitor, query for update, transactions, joins, asynchronous calls and user errors,
 * checked against brute force, in concurrent and in parallel mode.
 */
@RunWith(Parameterized.class)
public class SpaceBaseChangesTest {
    /**
     * Every test runs twice, in concurrent mode (false) and in parallel mode (true).
     */
    @Parameterized.Parameters(name = "parallel={0}")
    public static Collection<Object[]> data() {
        return Arrays.asList(new Object[][]{{false}, {true}});
    }
    private static final int DIMS = 2;
    private final boolean parallel;
    /**
     * Fixed seed, so failures repeat with the same boxes.
     */
    private final Random rnd = new Random(3);
    private SpaceBase<Integer> sb;
    private AABB[] boxes;
    private SpatialToken[] tokens;

    public SpaceBaseChangesTest(boolean parallel) {
        this.parallel = parallel;
    }

    @Before
    public void setUp() throws Exception {
        // Node width 5, the smallest allowed, spreads the 300 elements over many nodes.
        sb = Spaces.builder(parallel, DIMS).setNodeWidth(5).build(Spaces.name());
        boxes = new AABB[300];
        tokens = new SpatialToken[boxes.length];
        for (int i = 0; i < boxes.length; i++) {
            boxes[i] = Spaces.box(rnd, DIMS, 5);
            tokens[i] = sb.insert(i, boxes[i]);
            sb.joinAllPendingOperations();
        }
        sb.joinAllPendingOperations();
    }

    @After
    public void tearDown() {
        sb.shutdown();
    }

    /**
     * Checks the tree against boxes: size, each token's element and bounds, deleted tokens absent,
     * and a full query returning exactly the live indexes.
     */
    private void verifyContents() throws InterruptedException {
        sb.joinAllPendingOperations();
        assertEquals(Spaces.all(boxes).size(), sb.size());
        for (int i = 0; i < boxes.length; i++) {
            if (boxes[i] == null)
                assertFalse("" + i, sb.contains(tokens[i]));
            else
                assertEquals(new ElementAndBounds<Integer>(i, boxes[i]), sb.getElement(tokens[i]));
        }
        assertEquals(Spaces.all(boxes), Spaces.query(sb, SpatialQueries.ALL_QUERY));
    }

    /**
     * Moves even elements to a fresh box and deletes odd ones.
     */
    private void change(ElementUpdater<Integer> updater) {
        // elem() is the index, since setUp inserts element i with boxes[i].
        final int i = updater.elem();
        if (i % 2 == 0) {
            // The lock serialises concurrent visits, so the box stored in boxes is the box passed
            // to update.
            synchronized (boxes) {
                boxes[i] = Spaces.box(rnd, DIMS, 5);
                updater.update(boxes[i]);
            }
        } else {
            boxes[i] = null;
            updater.delete();
        }
    }

    /**
     * Changes each element it visits, recording it in visited.
     */
    private SpatialModifyingVisitor<Integer> changer(final Set<Integer> visited) {
        return new SpatialModifyingVisitor<Integer>() {
            @Override
            public void visit(ElementUpdater<Integer> updater) {
                synchronized (visited) {
                    visited.add(updater.elem());
                }
                change(updater);
            }

            @Override
            public void done() {
            }
        };
    }

    @Test
    public void updateByVisitor() throws Exception {
        // Single-slot holder for the token the visitor saw, read after join.
        final SpatialToken[] seen = new SpatialToken[1];
        for (int i = 0; i < 20; i++) {
            sb.update(tokens[i], new SpatialModifyingVisitor<Integer>() {
                @Override
                public void visit(ElementUpdater<Integer> updater) {
                    seen[0] = updater.token();
                    change(updater);
                }

                @Override
                public void done() {
                }
            }).join();
            // Through that token, a moved element reads its new box and a deleted one reads null.
            assertEquals(boxes[i] == null ? null : new ElementAndBounds<Integer>(i, boxes[i]), sb.getElement(seen[0]));
        }
        verifyContents();
    }

    @Test
    public void queryForUpdate() throws Exception {
        // Both non-atomic and atomic modes must visit exactly the elements intersecting rect.
        for (boolean atomic : new boolean[]{false, true}) {
            final AABB rect = Spaces.box(rnd, DIMS, 10);
            // Taken before the query, since change rewrites boxes.
            final Set<Integer> expected = Spaces.bruteForce(boxes, intersecting(rect));
            final Set<Integer> visited = new HashSet<Integer>();
            sb.queryForUpdate(SpatialQueries.intersect(rect), atomic, changer(visited)).join();
            assertEquals(expected, visited);
            verifyContents();
        }
        // The overload without the atomic flag is checked on contents only.
        sb.queryForUpdate(SpatialQueries.intersect(Spaces.box(rnd, DIMS, 10)), changer(new HashSet<Integer>())).join();
        verifyContents();
    }

    @Test
    public void queryForUpdateWithSets() throws Exception {
        for (boolean atomic : new boolean[]{false, true}) {
            final AABB read = Spaces.box(rnd, DIMS, 40);
            final AABB update = Spaces.box(rnd, DIMS, 40);
            final Set<Integer> expectedUpdate = Spaces.bruteForce(boxes, intersecting(update));
            final Set<Integer> expectedRead = Spaces.bruteForce(boxes, intersecting(read));
            // Elements matching both queries are given only as updaters, so they leave the
            // read-only expectation.
            expectedRead.removeAll(expectedUpdate);
            final Set<Integer> readOnly = new HashSet<Integer>();
            final Set<Integer> updated = new HashSet<Integer>();
            sb.queryForUpdate(SpatialQueries.intersect(read), SpatialQueries.intersect(update), atomic, new SpatialSetVisitor<Integer>() {
                @Override
                public void visit(Set<Integer> elements, Set<ElementUpdater<Integer>> updaters) {
                    readOnly.addAll(elements);
                    for (ElementUpdater<Integer> updater : updaters) {
                        updated.add(updater.elem());
                        change(updater);
                    }
                }
            }).join();
            assertEquals(expectedRead, readOnly);
            assertEquals(expectedUpdate, updated);
            verifyContents();
        }
    }

    @Test
    public void transactions() throws Exception {
        final AABB[] added = new AABB[3];
        final SpatialToken[] addedTokens = new SpatialToken[3];
        sb.transaction(new SpatialTransaction<Integer>() {
            @Override
            public void run(StoreUpdater<Integer> updater) {
                for (int j = 0; j < 3; j++) {
                    added[j] = Spaces.box(rnd, DIMS, 5);
                    // Elements 1000..1002 lie outside setUp's 0..299, so they cannot be mistaken
                    // for those.
                    addedTokens[j] = updater.insert(1000 + j, added[j]);
                }
                boxes[0] = Spaces.box(rnd, DIMS, 5);
                updater.update(tokens[0], boxes[0]);
                updater.delete(tokens[1]);
                boxes[1] = null;
            }
        }).join();
        for (int j = 0; j < 3; j++)
            assertEquals(new ElementAndBounds<Integer>(1000 + j, added[j]), sb.getElement(addedTokens[j]));
        // The three inserts are deleted again, since verifyContents knows only boxes.
        for (SpatialToken t : addedTokens)
            sb.delete(t).join();
        verifyContents();

        final AABB rect = Spaces.box(rnd, DIMS, 40);
        final Set<Integer> expected = Spaces.bruteForce(boxes, containedIn(rect));
        final Set<Integer> visited = new HashSet<Integer>();
        sb.transaction(SpatialQueries.contained(rect), changer(visited)).join();
        assertEquals(expected, visited);
        verifyContents();

        final AABB rect2 = Spaces.box(rnd, DIMS, 40);
        final Set<Integer> expected2 = Spaces.bruteForce(boxes, containedIn(rect2));
        final Set<Integer> updated = new HashSet<Integer>();
        sb.transaction(SpatialQueries.contained(rect2), new SpatialSetVisitor<Integer>() {
            @Override
            public void visit(Set<Integer> elements, Set<ElementUpdater<Integer>> updaters) {
                // A transaction over a single query hands every element out as an updater, none as
                // read-only.
                assertTrue(elements.isEmpty());
                for (ElementUpdater<Integer> updater : updaters) {
                    updated.add(updater.elem());
                    change(updater);
                }
            }
        }).join();
        assertEquals(expected2, updated);
        verifyContents();
    }

    @Test
    public void joins() throws Exception {
        final SpaceBase<Integer> other = Spaces.builder(parallel, DIMS).build(Spaces.name());
        try {
            final AABB[] otherBoxes = new AABB[100];
            for (int i = 0; i < otherBoxes.length; i++) {
                otherBoxes[i] = Spaces.box(rnd, DIMS, 5);
                other.insert(i, otherBoxes[i]);
            }
            other.joinAllPendingOperations();
            final AABB region = Spaces.box(rnd, DIMS, 50);
            final SpatialQuery<Object> inRegion = SpatialQueries.intersect(region);
            // distances[k] belongs to queries[k]: 0 for intersect, 3 for distance(3), infinity for
            // join-all.
            final double[] distances = {0, 3, Double.POSITIVE_INFINITY};
            final SpatialJoinQuery<Object, Object>[] queries = new SpatialJoinQuery[]{SpatialQueries.intersect(), SpatialQueries.distance(3), SpatialQueries.JOIN_ALL_QUERY};
            for (int k = 0; k < queries.length; k++) {
                Spaces.Pairs v = new Spaces.Pairs();
                sb.join(queries[k], v).join();
                // A self-join gives each pair in either order, so it is compared unordered. The
                // size check then catches duplicates the unordered set would hide.
                assertEquals(Spaces.pairs(boxes, boxes, distances[k], null, true), Spaces.unordered(v.pairs));
                assertEquals(Spaces.pairs(boxes, boxes, distances[k], null, true).size(), v.pairs.size());
                v = new Spaces.Pairs();
                sb.join(inRegion, queries[k], v).join();
                assertEquals(Spaces.pairs(boxes, boxes, distances[k], region, true), Spaces.unordered(v.pairs));
                v = new Spaces.Pairs();
                sb.join(other, queries[k], v).join();
                // Joining with another instance keeps sb's element first, so pairs are compared as
                // given.
                assertEquals(Spaces.pairs(boxes, otherBoxes, distances[k], null, false), v.pairs);
                v = new Spaces.Pairs();
                sb.join(other, inRegion, queries[k], v).join();
                assertEquals(Spaces.pairs(boxes, otherBoxes, distances[k], region, false), v.pairs);
            }
            final Spaces.Pairs none = new Spaces.Pairs();
            // JOIN_NONE_QUERY must yield no pair, both alone and with another instance. Both calls
            // share one visitor.
            sb.join(SpatialQueries.JOIN_NONE_QUERY, none).join();
            sb.join(other, SpatialQueries.JOIN_NONE_QUERY, none).join();
            assertTrue(none.pairs.isEmpty());
            try {
                // Joining with a wrapping instance instead of a plain SpaceBase is refused with
                // IllegalArgumentException.
                sb.join(new SpaceBaseWithVirtualTimeExpiration<Integer>(other), SpatialQueries.intersect(), new Spaces.Pairs());
                fail();
            } catch (IllegalArgumentException e) {
            }
        } finally {
            other.shutdown();
        }
    }

    /**
     * Every element moved at once, a few times over: in parallel mode the updates wait for each
     * other's locks while their work is queued behind the waiting workers.
     */
    @Test(timeout = 60000)
    public void asynchronousCalls() throws Exception {
        sb.setCurrentThreadAsynchronous(true);
        // Asynchronous mode takes hold only in parallel mode, so the getter reads back the mode.
        assertEquals(parallel, sb.isCurrentThreadAsynchronous());
        final Sync[] syncs = new Sync[boxes.length];
        for (int round = 0; round < 5; round++) {
            // All 300 updates are issued before any is joined.
            for (int i = 0; i < syncs.length; i++) {
                boxes[i] = Spaces.box(rnd, DIMS, 5);
                syncs[i] = sb.update(tokens[i], boxes[i]);
            }
            for (Sync s : syncs)
                s.join();
        }
        // Deletes of elements 0..9 are not joined one by one; joinAllPendingOperations waits for
        // them.
        for (int i = 0; i < 10; i++) {
            sb.delete(tokens[i]);
            boxes[i] = null;
        }
        sb.joinAllPendingOperations();
        sb.setCurrentThreadAsynchronous(false);
        assertFalse(sb.isCurrentThreadAsynchronous());
        verifyContents();
    }

    @Test
    public void userErrorsReachTheCaller() throws Exception {
        // The visitor's exception must reach join as the same object, not wrapped.
        final RuntimeException error = new RuntimeException("user");
        try {
            sb.query(SpatialQueries.ALL_QUERY, new SpatialVisitor<Integer>() {
                @Override
                public void visit(Integer elem, SpatialToken token) {
                    throw error;
                }

                @Override
                public void done() {
                }
            }).join();
            fail();
        } catch (RuntimeException e) {
            assertSame(error, e);
        }
        try {
            sb.query(SpatialQueries.ALL_QUERY, new SpatialSetVisitor<Integer>() {
                @Override
                public void visit(Set<Integer> elements, Set<ElementUpdater<Integer>> updaters) {
                    throw error;
                }
            }).join();
            fail();
        } catch (RuntimeException e) {
            assertSame(error, e);
        }
        try {
            // An exception from the query itself, not the visitor, also reaches join.
            // verifyContents then shows the tree and boxes still agree.
            sb.queryForUpdate(new SpatialQuery<Object>() {
                @Override
                public SpatialQuery.Result queryContainer(AABB aabb) {
                    throw error;
                }

                @Override
                public boolean queryElement(AABB aabb, Object elem) {
                    return true;
                }
            }, changer(new HashSet<Integer>())).join();
            fail();
        } catch (RuntimeException e) {
            assertSame(error, e);
        }
        verifyContents();
        try {
            // Calling size() on the same instance from inside a visitor is refused with
            // IllegalStateException.
            sb.query(SpatialQueries.ALL_QUERY, new SpatialVisitor<Integer>() {
                @Override
                public void visit(Integer elem, SpatialToken token) {
                    if (elem == 100)
                        sb.size();
                }

                @Override
                public void done() {
                }
            }).join();
            fail();
        } catch (IllegalStateException e) {
        }
        // The refused call left the element count unchanged.
        assertEquals(Spaces.all(boxes).size(), sb.size());
    }

    private static Spaces.Predicate intersecting(final AABB rect) {
        return new Spaces.Predicate() {
            @Override
            public boolean test(AABB a) {
                return a.intersects(rect);
            }
        };
    }

    private static Spaces.Predicate containedIn(final AABB rect) {
        return new Spaces.Predicate() {
            @Override
            public boolean test(AABB a) {
                return rect.contains(a);
            }
        };
    }
}
