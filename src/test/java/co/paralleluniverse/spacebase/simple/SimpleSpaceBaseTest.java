/*
 * Runs every test twice, once for each SimpleSpaceBase execution mode, against a fresh space of
 * 100 random boxes built in setUp and shut down in tearDown. Element i is stored under the integer
 * i, so boxes[i] and tokens[i] always describe element i, and the expected results are computed
 * from the boxes array by brute force. JUnit creates a new instance per test, so the Random seeded
 * with 23 gives every test the same starting boxes.
 */
package co.paralleluniverse.spacebase.simple;

import co.paralleluniverse.common.util.Pair;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.ElementAndBounds;
import co.paralleluniverse.spacebase.SpaceBase;
import co.paralleluniverse.spacebase.SpaceBaseBuilder;
import co.paralleluniverse.spacebase.SpatialQueries;
import co.paralleluniverse.spacebase.SpatialQuery;
import co.paralleluniverse.spacebase.SpatialToken;
import co.paralleluniverse.spacebase.Spaces;
import co.paralleluniverse.spacebase.simple.SimpleSpaceBase.ExecutionMode;
import co.paralleluniverse.spacebase.simple.SimpleSpaceBaseWithExpiration.ExpirationType;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import static org.junit.Assert.*;

/**
 * The blocking SimpleSpaceBase API in concurrent and parallel mode: element operations, queries and
 * the four join forms checked against brute force, wrapping an existing SpaceBase (and
 * SpaceBaseBuilder.from), and SimpleSpaceBaseWithExpiration with virtual and live time.
 */
@RunWith(Parameterized.class)
public class SimpleSpaceBaseTest {
    private static final int DIMS = 2;
    /**
     * Join distance: pairs() accepts two boxes when distanceSquared <= D * D, so boxes exactly 8
     * apart (64 <= 64) count as a match.
     */
    private static final double D = 8;

    /**
     * The "{0}" name puts the execution mode in each test's display name, so a failure shows which
     * mode broke.
     */
    @Parameterized.Parameters(name = "{0}")
    public static Collection<Object[]> data() {
        return Arrays.asList(new Object[][]{{ExecutionMode.CONCURRENT}, {ExecutionMode.PARALLEL}});
    }
    private final ExecutionMode mode;
    private final Random rnd = new Random(23);
    private SimpleSpaceBase<Integer> sb;
    private AABB[] boxes;
    private SpatialToken[] tokens;

    public SimpleSpaceBaseTest(ExecutionMode mode) {
        this.mode = mode;
    }

    @Before
    public void setUp() {
        // Spaces.name() gives each test its own space name.
        sb = new SimpleSpaceBase<Integer>(Spaces.name(), DIMS, mode, 2);
        boxes = new AABB[100];
        tokens = new SpatialToken[boxes.length];
        for (int i = 0; i < boxes.length; i++) {
            boxes[i] = Spaces.box(rnd, DIMS, 5);
            tokens[i] = sb.insert(i, boxes[i]);
        }
    }

    @After
    public void tearDown() {
        // setUp builds a new SpaceBase for each test, so each one must be shut down here.
        sb.getSpaceBase().shutdown();
    }

    @Test
    public void elementOperationsAndQueries() {
        assertEquals(boxes.length, sb.size());
        for (int i = 0; i < boxes.length; i++) {
            assertTrue(sb.contains(tokens[i]));
            assertEquals(new ElementAndBounds<Integer>(i, boxes[i]), sb.getElement(tokens[i]));
            // find must resolve the element and bounds back to a token for the same entry that
            // insert returned.
            assertEquals(new ElementAndBounds<Integer>(i, boxes[i]), sb.getElement(sb.find(i, boxes[i])));
        }
        // Deletes every i with i % 3 == 0 (0, 3, ..., 99, which is 34 elements), moves every i
        // with i % 3 == 1, and leaves the rest. Clearing boxes[i] marks the deletion for the
        // expected-value helpers, so 66 elements should remain.
        for (int i = 0; i < boxes.length; i++) {
            if (i % 3 == 0) {
                sb.delete(tokens[i]);
                boxes[i] = null;
                assertFalse(sb.contains(tokens[i]));
            } else if (i % 3 == 1) {
                boxes[i] = Spaces.box(rnd, DIMS, 5);
                sb.update(tokens[i], boxes[i]);
                assertEquals(new ElementAndBounds<Integer>(i, boxes[i]), sb.getElement(tokens[i]));
            }
        }
        assertEquals(Spaces.all(boxes).size(), sb.size());
        assertEquals(Spaces.all(boxes), new HashSet<Integer>(sb.query(SpatialQueries.ALL_QUERY)));
        final AABB rect = Spaces.box(rnd, DIMS, 40);
        final Collection<Integer> found = sb.query(SpatialQueries.intersect(rect));
        assertEquals(Spaces.bruteForce(boxes, new Spaces.Predicate() {
            @Override
            public boolean test(AABB aabb) {
                return aabb.intersects(rect);
            }
        }), new HashSet<Integer>(found));
        // A set of the same size shows that the query returned no element twice.
        assertEquals(new HashSet<Integer>(found).size(), found.size());
        // The query result must reject clear() with UnsupportedOperationException.
        try {
            found.clear();
            fail();
        } catch (UnsupportedOperationException e) {
        }
    }

    @Test
    public void joinsReturnTheMatchingPairs() {
        final SimpleSpaceBase<Integer> other = new SimpleSpaceBase<Integer>(Spaces.name(), DIMS, mode, 2);
        try {
            final AABB[] otherBoxes = new AABB[60];
            for (int i = 0; i < otherBoxes.length; i++) {
                otherBoxes[i] = Spaces.box(rnd, DIMS, 5);
                other.insert(i, otherBoxes[i]);
            }
            final AABB region = Spaces.box(rnd, DIMS, 50);
            final SpatialQuery<Object> inRegion = SpatialQueries.intersect(region);

            // A self join may report a pair in either order, so unordered() normalizes it before
            // comparing with pairs(..., true). The size check on the next line then shows that
            // each pair is reported only once, and never in both orders.
            final Collection<Pair<Integer, Integer>> self = sb.join(SpatialQueries.distance(D));
            assertEquals(pairs(boxes, boxes, null, true), unordered(self));
            assertEquals(pairs(boxes, boxes, null, true).size(), self.size());
            // With a region, both elements of a pair must intersect it, as in the check inside
            // pairs().
            final Collection<Pair<Integer, Integer>> selfInRegion = sb.join(inRegion, SpatialQueries.distance(D));
            assertEquals(pairs(boxes, boxes, region, true), unordered(selfInRegion));
            assertEquals(selfInRegion.size(), unordered(selfInRegion).size());
            // A join with another space keeps (this element, other element) order, so the result
            // is compared as a set without normalizing.
            final Collection<Pair<Integer, Integer>> two = sb.join(other, SpatialQueries.distance(D));
            assertEquals(pairs(boxes, otherBoxes, null, false), new HashSet<Pair<Integer, Integer>>(two));
            assertEquals(two.size(), new HashSet<Pair<Integer, Integer>>(two).size());
            final Collection<Pair<Integer, Integer>> twoInRegion = sb.join(inRegion, other, SpatialQueries.distance(D));
            assertEquals(pairs(boxes, otherBoxes, region, false), new HashSet<Pair<Integer, Integer>>(twoInRegion));
            // These non-empty checks keep the region assertions from passing trivially when the
            // random region matches nothing.
            assertFalse(pairs(boxes, otherBoxes, region, false).isEmpty());
            assertFalse(pairs(boxes, boxes, region, true).isEmpty());
        } finally {
            other.getSpaceBase().shutdown();
        }
    }

    /**
     * The expected pairs by brute force. For a self join, j starts at i + 1, which excludes (i, i)
     * and keeps each unordered pair once.
     */
    private static Set<Pair<Integer, Integer>> pairs(AABB[] a, AABB[] b, AABB region, boolean self) {
        final Set<Pair<Integer, Integer>> result = new HashSet<Pair<Integer, Integer>>();
        for (int i = 0; i < a.length; i++) {
            for (int j = self ? i + 1 : 0; j < b.length; j++) {
                if (a[i].distanceSquared(b[j]) <= D * D && (region == null || (a[i].intersects(region) && b[j].intersects(region))))
                    result.add(new Pair<Integer, Integer>(i, j));
            }
        }
        return result;
    }

    /**
     * Reorders each pair as (smaller, larger) so that (7, 3) and (3, 7) compare equal.
     */
    private static Set<Pair<Integer, Integer>> unordered(Collection<Pair<Integer, Integer>> pairs) {
        final Set<Pair<Integer, Integer>> result = new HashSet<Pair<Integer, Integer>>();
        for (Pair<Integer, Integer> p : pairs)
            result.add(new Pair<Integer, Integer>(Math.min(p.getFirst(), p.getSecond()), Math.max(p.getFirst(), p.getSecond())));
        return result;
    }

    @Test
    public void wrapsAnExistingSpaceBase() {
        final SpaceBase<Integer> base = sb.getSpaceBase();
        // The wrapper shares the base's contents. An insert through the base is visible through
        // the wrapper, and a delete through the wrapper is visible in the base.
        final SimpleSpaceBase<Integer> wrapper = new SimpleSpaceBase<Integer>(base);
        final SpatialToken t = base.insert(1000, boxes[0]);
        assertEquals(new ElementAndBounds<Integer>(1000, boxes[0]), wrapper.getElement(t));
        wrapper.delete(tokens[1]);
        assertFalse(base.contains(tokens[1]));
        assertEquals(base.size(), wrapper.size());

        final SpaceBase<Integer> seen = SpaceBaseBuilder.from(base);
        final Set<Integer> expected = new HashSet<Integer>(sb.query(SpatialQueries.ALL_QUERY));
        // 100 boxes, plus element 1000 inserted above, minus element 1 deleted, gives 100 again.
        assertEquals(boxes.length, expected.size());
        assertEquals(expected, new HashSet<Integer>(new SimpleSpaceBase<Integer>(seen).query(SpatialQueries.ALL_QUERY)));
        assertEquals(base.size(), seen.size());
        // Element 5 was not changed above, so it can still be found by its original bounds.
        assertEquals(new ElementAndBounds<Integer>(5, boxes[5]), seen.getElement(seen.find(5, boxes[5])));
    }

    @Test
    public void virtualTimeExpiration() {
        // In VIRTUAL_TIME mode the clock moves only through setCurrentTime. The TTLs below act as
        // millisecond deadlines on that clock.
        final SimpleSpaceBaseWithExpiration<Integer> e = new SimpleSpaceBaseWithExpiration<Integer>(Spaces.name(), DIMS, mode, 2, ExpirationType.VIRTUAL_TIME);
        try {
            final SpatialToken a = e.insert(1, boxes[1], 10, TimeUnit.MILLISECONDS);
            final SpatialToken b = e.insert(2, boxes[2], 20, TimeUnit.MILLISECONDS);
            final SpatialToken c = e.insert(3, boxes[3], 20, TimeUnit.MILLISECONDS);
            final SpatialToken d = e.insert(4, boxes[4]);
            // Updating with a TTL replaces both the bounds and the TTL. c would have expired at 20
            // but is still present at 31.
            e.update(c, boxes[5], 50, TimeUnit.MILLISECONDS);
            assertEquals(boxes[5], e.getElement(c).getBounds());
            // Extends b's deadline from 20 to 30.
            e.updateTimeToLive(b, 30, TimeUnit.MILLISECONDS);
            e.setCurrentTime(11);
            assertFalse(e.contains(a));
            assertEquals(3, e.size());
            // b is still present at exactly its deadline of 30 and gone at 31, so an element lives
            // through its deadline inclusive.
            e.setCurrentTime(30);
            assertTrue(e.contains(b));
            e.setCurrentTime(31);
            assertFalse(e.contains(b));
            assertTrue(e.contains(c));
            // By 1000 every element with a TTL has expired, and only d, inserted without one,
            // remains.
            e.setCurrentTime(1000);
            assertEquals(new HashSet<Integer>(Arrays.asList(4)), new HashSet<Integer>(e.query(SpatialQueries.ALL_QUERY)));
            assertTrue(e.contains(d));
        } finally {
            e.getSpaceBase().shutdown();
        }
    }

    @Test
    public void liveExpirationHasNoSettableClock() {
        // In LIVE mode expiration follows the real clock, which the test cannot set.
        final SimpleSpaceBaseWithExpiration<Integer> e = new SimpleSpaceBaseWithExpiration<Integer>(Spaces.name(), DIMS, mode, 2, ExpirationType.LIVE);
        try {
            final SpatialToken t = e.insert(1, boxes[1], 1, TimeUnit.HOURS);
            try {
                // Had this call moved the clock, t's one-hour TTL would have run out. The check
                // after the catch shows the clock was left unchanged.
                e.setCurrentTime(Long.MAX_VALUE / 2);
                fail();
            } catch (UnsupportedOperationException ex) {
            }
            assertTrue(e.contains(t));
        } finally {
            // In finally, so the space is shut down even when an assertion fails.
            e.getSpaceBase().shutdown();
        }
    }
}
