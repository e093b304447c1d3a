package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.api.DbExecutors;

import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Builder options that select different code paths (node storage, locking, node shape and
 * backpressure), each checked by building a SpaceBase with the option and running an insert, find,
 * update, delete and range-query round trip against brute force over the exact boxes.
 */
public class BuilderOptionsTest {
    /**
     * Fixed seed, so a failing configuration repeats with the same boxes.
     */
    private final Random rnd = new Random(31);

    /**
     * Runs one configuration over 300 elements. Every assertion message carries the builder's
     * text, so a failure names its options. The instance is shut down even when an assertion
     * fails.
     */
    private void roundTrip(SpaceBaseBuilder builder, int dims) throws Exception {
        final String config = builder.toString();
        final SpaceBaseImpl<?, Integer> sb = (SpaceBaseImpl<?, Integer>) builder.<Integer>build(Spaces.name());
        try {
            final int n = 300;
            final AABB[] boxes = new AABB[n];
            final SpatialToken[] tokens = new SpatialToken[n];
            for (int i = 0; i < n; i++) {
                boxes[i] = Spaces.box(rnd, dims, 5);
                tokens[i] = sb.insert(i, boxes[i]);
                // Each insert is awaited before the next, so size and find below see all of them.
                sb.joinAllPendingOperations();
            }
            sb.joinAllPendingOperations();
            assertEquals(config, n, sb.size());
            assertTrue(config + " height " + sb.height(), sb.height() > 0);
            for (int i = 0; i < n; i++)
                assertEquals(config, new ElementAndBounds<Integer>(i, boxes[i]), sb.getElement(sb.find(i, boxes[i])));

            // Elements 0, 3, 6, ... move to new boxes, and boxes keeps their expected bounds.
            for (int i = 0; i < n; i += 3) {
                boxes[i] = Spaces.box(rnd, dims, 5);
                sb.update(tokens[i], boxes[i]).join();
                sb.joinAllPendingOperations();
            }
            // Elements 1, 4, 7, ... are deleted and set to null, so 100 of 300 go and 200 remain.
            for (int i = 1; i < n; i += 3) {
                sb.delete(tokens[i]).join();
                sb.joinAllPendingOperations();
                boxes[i] = null;
            }
            sb.joinAllPendingOperations();
            assertEquals(config, Spaces.all(boxes).size(), sb.size());
            for (int i = 0; i < n; i++) {
                if (boxes[i] == null)
                    assertFalse(config, sb.contains(tokens[i]));
                else
                    assertEquals(config, new ElementAndBounds<Integer>(i, boxes[i]), sb.getElement(sb.find(i, boxes[i])));
            }

            // range(rect, 2) must match brute force on squared distance 2² = 4.
            for (int k = 0; k < 5; k++) {
                final AABB rect = Spaces.box(rnd, dims, 30);
                final Set<Integer> expected = Spaces.bruteForce(boxes, new Spaces.Predicate() {
                    public boolean test(AABB a) {
                        return a.distanceSquared(rect) <= 4;
                    }
                });
                assertEquals(config, expected, Spaces.query(sb, SpatialQueries.range(rect, 2)));
            }
        } finally {
            sb.shutdown();
        }
    }

    @Test
    public void nodeStorage() throws Exception {
        // Each dimension count, with double and single precision, plain and compressed.
        for (int dims = 2; dims <= 3; dims++) {
            roundTrip(Spaces.builder(false, dims), dims);
            roundTrip(Spaces.builder(false, dims).setSinglePrecision(true), dims);
            roundTrip(Spaces.builder(false, dims).setCompressed(true), dims);
            roundTrip(Spaces.builder(false, dims).setCompressed(true).setSinglePrecision(true), dims);
        }
    }

    /**
     * A copy of a compressed node's bounds array decodes its entries against the same frame.
     */
    @Test
    public void compressedBoundsArraysCloneWithTheirFrame() {
        final AABB frame2 = AABB.create(-50, 150, -50, 150);
        final AABB frame3 = AABB.create(-50, 150, -50, 150, -50, 150);
        final DoubleByteCompressedAABBArray2 d2 = new DoubleByteCompressedAABBArray2(4, frame2);
        final FloatByteCompressedAABBArray2 f2 = new FloatByteCompressedAABBArray2(4, frame2);
        final DoubleByteCompressedAABBArray3 d3 = new DoubleByteCompressedAABBArray3(4, frame3);
        final FloatByteCompressedAABBArray3 f3 = new FloatByteCompressedAABBArray3(4, frame3);
        final AABBArray[] arrays = {d2, f2, d3, f3};
        for (AABBArray array : arrays)
            array.copy(1, Spaces.box(rnd, array.dims(), 5));
        // A clone must decode entry 1 to the same box as its original.
        final AABBArray[] clones = {d2.clone(), f2.clone(), d3.clone(), f3.clone()};
        for (int i = 0; i < arrays.length; i++) {
            assertTrue(clones[i].isValid(1));
            assertEquals(arrays[i].get(1), clones[i].get(1));
        }
    }

    @Test
    public void locking() throws Exception {
        roundTrip(Spaces.builder(false, 2).setPessimisticLocking(), 2);
        roundTrip(Spaces.builder(false, 2).setOptimisticLocking(1, 3), 2);
        roundTrip(Spaces.builder(false, 2).setDeferredLocking(true), 2);
        roundTrip(Spaces.builder(false, 2).setDeferredLocking(false), 2);
        roundTrip(Spaces.builder(false, 2).setWideLocks(true), 2);
        roundTrip(Spaces.builder(false, 2).setDeferredLocking(false).setPropagateDuringDescend(true), 2);

        // With deferred locking, propagating during descent is unavailable: the getter reads false
        // and the setter throws.
        final SpaceBaseBuilder deferred = Spaces.builder(false, 2).setDeferredLocking(true);
        assertFalse(deferred.isPropagateDuringDescend());
        try {
            deferred.setPropagateDuringDescend(true);
            fail("propagate during descend accepted with deferred locking");
        } catch (IllegalStateException e) {
        }

        // A ForkJoinPool executor forces deferred locking, and turning it off is ignored.
        final SpaceBaseBuilder parallel = Spaces.builder(true, 2).setDeferredLocking(false);
        assertTrue(parallel.isDeferredLocking());
        assertFalse(parallel.isPropagateDuringDescend());
        try {
            parallel.setPropagateDuringDescend(true);
            fail("propagate during descend accepted in parallel mode");
        } catch (IllegalStateException e) {
        }
        // The forced configuration must still pass the full round trip.
        roundTrip(parallel, 2);
    }

    @Test
    public void shape() throws Exception {
        roundTrip(Spaces.builder(false, 2).setNodeWidth(5), 2);
        roundTrip(Spaces.builder(false, 3).setNodeWidth(32), 3);
        roundTrip(Spaces.builder(false, 2).set_M(12).set_m(2), 2);
        roundTrip(Spaces.builder(false, 2).setNodeWidth(8).setVolumeThresholdForDemote(0.5).setVolumeThresholdForPromote(0.5), 2);
    }

    @Test
    public void backpressureInParallelMode() throws Exception {
        // Backpressure options are tried only in parallel mode.
        roundTrip(Spaces.builder(true, 2).setQueueBackpressure(10), 2);
        roundTrip(Spaces.builder(true, 3).setContentionBackpressure(5), 3);
    }

    @Test
    public void uncaughtExceptionHandler() throws Exception {
        final BlockingQueue<Throwable> failures = new LinkedBlockingQueue<Throwable>();
        final SpaceBase<Integer> sb = Spaces.builder(true, 3).setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                failures.add(e);
            }
        }).build(Spaces.name());
        try {
            sb.insert(0, AABB.create(1, 2, 1, 2, 1, 2));
            sb.joinAllPendingOperations();
            // Asynchronous, so the bad insert does not throw here. Its Error reaches the handler,
            // which the test waits on for up to 10 s.
            sb.setCurrentThreadAsynchronous(true);
            // A 2-dimensional box fails inside the tree's 3-dimensional nodes.
            sb.insert(1, AABB.create(1, 2, 1, 2));
            assertTrue(failures.poll(10, TimeUnit.SECONDS) instanceof Error);
        } finally {
            sb.shutdown();
        }
    }
}
