/*
 * Each test builds a fresh base in setUp from the mode and dimension count JUnit passes in, then
 * fills it through insert, which keeps the boxes and tokens arrays in step with the tree. Later
 * steps check the tree against those arrays. Index i is both the stored element and its slot in
 * both arrays, and a null box marks an element the test deleted. This lets verifyContents and the
 * brute-force helpers rebuild the expected contents from boxes alone. tearDown shuts down
 * whichever base sb holds at the end, including the one moveAndDeleteUntilTheTreeShrinks swaps in.
 */
package co.paralleluniverse.spacebase;

import java.util.Collection;
import java.util.Random;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import static org.junit.Assert.*;

/**
 * The R-tree's jobs through SpaceBaseBuilder and SpaceBase, in concurrent and parallel mode, in 2
 * and 3 dimensions, checked against brute force over the same boxes. Each change waits for the
 * node propagations it leaves running (joinAllPendingOperations): a change made while one runs
 * can meet an internal error in the engine.
 */
@RunWith(Parameterized.class)
public class SpaceBaseTest {
    /**
     * The name template puts both parameters in each test's display name, so a failure shows which
     * of the four combinations from Spaces.modes broke.
     */
    @Parameterized.Parameters(name = "parallel={0}, dims={1}")
    public static Collection<Object[]> data() {
        return Spaces.modes();
    }
    private final boolean parallel;
    private final int dims;
    /**
     * A fixed seed makes the sequence of generated boxes repeat from run to run.
     */
    private final Random rnd = new Random(17);
    private SpaceBaseImpl<?, Integer> sb;
    /**
     * boxes[i] is the current bounds of element i, or null once it is deleted; tokens[i] is the
     * token insert returned for it.
     */
    private AABB[] boxes;
    private SpatialToken[] tokens;

    public SpaceBaseTest(boolean parallel, int dims) {
        this.parallel = parallel;
        this.dims = dims;
    }

    @Before
    public void setUp() {
        // The cast is unchecked: if the builder returned another type, this line would fail with
        // ClassCastException.
        sb = (SpaceBaseImpl<?, Integer>) Spaces.builder(parallel, dims).setNodeWidth(8).<Integer>build(Spaces.name());
    }

    @After
    public void tearDown() {
        sb.shutdown();
    }

    /**
     * Replaces both arrays, so each call starts the bookkeeping afresh; element i is inserted with
     * boxes[i], whose sides are each shorter than 5.
     */
    private void insert(int n) throws InterruptedException {
        boxes = new AABB[n];
        tokens = new SpatialToken[n];
        for (int i = 0; i < n; i++) {
            boxes[i] = Spaces.box(rnd, dims, 5);
            tokens[i] = sb.insert(i, boxes[i]);
            sb.joinAllPendingOperations();
        }
        sb.joinAllPendingOperations();
    }

    @Test
    public void insertFindAndRead() throws Exception {
        insert(1000);
        // After 1000 inserts, the size, a height above 2 and the total bounds are checked before
        // any per-element read; the total bounds must equal the union of every inserted box.
        assertEquals(1000, sb.size());
        assertTrue("tree grew several levels: " + sb.height(), sb.height() > 2);
        assertEquals(AABB.union(boxes), sb.totalBounds());
        for (int i = 0; i < boxes.length; i++) {
            assertTrue(sb.contains(tokens[i]));
            assertEquals(new ElementAndBounds<Integer>(i, boxes[i]), sb.getElement(tokens[i]));
            // find looks the element up by value and bounds, and its token must lead back to the
            // same pair as the token insert returned.
            final SpatialToken found = sb.find(i, boxes[i]);
            assertEquals(new ElementAndBounds<Integer>(i, boxes[i]), sb.getElement(found));
        }
        // Element 5000 was never inserted, so the token find gives resolves to no element.
        assertNull(sb.getElement(sb.find(5000, boxes[0])));
        // After clear, the old tokens no longer resolve, and a fresh insert brings the size back
        // to 1.
        sb.clear();
        assertEquals(0, sb.size());
        assertFalse(sb.contains(tokens[0]));
        sb.insert(1, boxes[1]);
        assertEquals(1, sb.size());
    }

    @Test
    public void moveAndDeleteUntilTheTreeShrinks() throws Exception {
        // The first run uses the base from setUp; the second replaces it with one built with
        // setClimb(true), and tearDown shuts that one down.
        moveAndDelete();
        sb.shutdown();
        sb = (SpaceBaseImpl<?, Integer>) Spaces.builder(parallel, dims).setNodeWidth(8).setClimb(true).<Integer>build(Spaces.name());
        moveAndDelete();
    }

    private void moveAndDelete() throws Exception {
        insert(800);
        // The height after 800 inserts is the baseline that the final shrink check compares
        // against.
        final int height = sb.height();
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < boxes.length; i++) {
                if (boxes[i] == null)
                    continue;
                // Each pass gives every live element a one-in-three chance of deletion and
                // otherwise moves it to a new random box; two passes leave about 800 × (2/3)² ≈
                // 356 elements.
                if (rnd.nextInt(3) == 0) {
                    sb.delete(tokens[i]).join();
                    sb.joinAllPendingOperations();
                    boxes[i] = null;
                } else {
                    boxes[i] = Spaces.box(rnd, dims, 5);
                    sb.update(tokens[i], boxes[i]).join();
                    sb.joinAllPendingOperations();
                }
            }
        }
        verifyContents();
        // Deleting every live element but the last two leaves at most two in the tree, so its
        // height must drop below the baseline.
        for (int i = 0; i < boxes.length - 2; i++) {
            if (boxes[i] != null) {
                sb.delete(tokens[i]).join();
                sb.joinAllPendingOperations();
                boxes[i] = null;
            }
        }
        sb.joinAllPendingOperations();
        assertTrue(sb.height() + " < " + height, sb.height() < height);
        verifyContents();
    }

    private void verifyContents() throws InterruptedException {
        // The expected set is every index whose box is still non-null.
        final Set<Integer> left = Spaces.all(boxes);
        assertEquals(left.size(), sb.size());
        for (int i = 0; i < boxes.length; i++) {
            if (boxes[i] == null)
                assertFalse(sb.contains(tokens[i]));
            else
                assertEquals(new ElementAndBounds<Integer>(i, boxes[i]), sb.getElement(tokens[i]));
        }
        // ALL_QUERY must return exactly the live elements, which catches elements that linger
        // after deletion or go missing after a move.
        assertEquals(left, Spaces.query(sb, SpatialQueries.ALL_QUERY));
    }

    @Test
    public void queriesMatchBruteForce() throws Exception {
        insert(600);
        // rect's sides are shorter than 40, while every stored box's sides are shorter than 5, so
        // a box can lie wholly inside rect for the contained cases.
        final AABB rect = Spaces.box(rnd, dims, 40);
        // A copy of boxes[3], so the equals case must find at least element 3.
        final AABB small = AABB.dup(boxes[3]);
        // The array repeats small's lower coordinate on axes 0, 1 and dims - 1; with 2 dimensions
        // the last pair repeats axis 1.
        final AABB inner = AABB.create(dims, new double[]{small.min(0), small.min(0), small.min(1), small.min(1), small.min(dims - 1), small.min(dims - 1)}, 0);
        final Object[][] cases = {
            {SpatialQueries.equals(small), new Spaces.Predicate() {
                    public boolean test(AABB a) {
                        return a.equals(small);
                    }
                }},
            {SpatialQueries.intersect(rect), new Spaces.Predicate() {
                    public boolean test(AABB a) {
                        return a.intersects(rect);
                    }
                }},
            {SpatialQueries.range(rect, 4), new Spaces.Predicate() {
                    public boolean test(AABB a) {
                        // range(rect, 4) is matched by a squared distance of at most 16, that is 4
                        // × 4, which avoids a square root.
                        return a.distanceSquared(rect) <= 16;
                    }
                }},
            {SpatialQueries.contained(rect), new Spaces.Predicate() {
                    public boolean test(AABB a) {
                        return rect.contains(a);
                    }
                }},
            {SpatialQueries.contain(inner), new Spaces.Predicate() {
                    public boolean test(AABB a) {
                        return a.contains(inner);
                    }
                }},
            {SpatialQueries.not(SpatialQueries.intersect(rect)), new Spaces.Predicate() {
                    public boolean test(AABB a) {
                        return !a.intersects(rect);
                    }
                }},
            {SpatialQueries.and(SpatialQueries.intersect(rect), SpatialQueries.not(SpatialQueries.contained(rect))), new Spaces.Predicate() {
                    public boolean test(AABB a) {
                        return a.intersects(rect) && !rect.contains(a);
                    }
                }},
            {SpatialQueries.or(SpatialQueries.contained(rect), SpatialQueries.contain(inner)), new Spaces.Predicate() {
                    public boolean test(AABB a) {
                        return rect.contains(a) || a.contains(inner);
                    }
                }},
            {SpatialQueries.ALL_QUERY, new Spaces.Predicate() {
                    public boolean test(AABB a) {
                        return true;
                    }
                }},
            {SpatialQueries.NONE_QUERY, new Spaces.Predicate() {
                    public boolean test(AABB a) {
                        return false;
                    }
                }}};
        // Each case is checked through both the per-element visitor and the set visitor, against
        // the same brute-force answer.
        for (Object[] c : cases) {
            final SpatialQuery<Object> q = (SpatialQuery<Object>) c[0];
            final Set<Integer> expected = Spaces.bruteForce(boxes, (Spaces.Predicate) c[1]);
            assertEquals(expected, Spaces.query(sb, q));
            assertEquals(expected, Spaces.querySet(sb, q));
        }
    }

    @Test
    public void shutdownLetsTheNameBeUsedAgain() {
        final String name = Spaces.name();
        final SpaceBase<Integer> first = Spaces.builder(parallel, dims).build(name);
        first.insert(1, Spaces.box(rnd, dims, 1));
        first.shutdown();
        // A base built again under the name of one already shut down must start empty, carrying
        // nothing over from the first.
        final SpaceBase<Integer> second = Spaces.builder(parallel, dims).build(name);
        assertEquals(0, second.size());
        second.shutdown();
    }
}
