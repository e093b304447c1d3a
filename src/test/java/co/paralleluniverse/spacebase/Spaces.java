/*
 * Tests build bases through builder and name, generate random boxes with box, and compare what a
 * query or join reports against sets that bruteForce, all and pairs compute. Those helpers scan
 * the same box arrays the tests keep. query and querySet both block on join, so their sets are
 * complete when returned. Join results are compared as "i,j" strings, which unordered normalizes
 * so that the order within a self-join pair does not matter.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.api.DbExecutors;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builders and brute-force helpers shared by the tests.
 */
public final class Spaces {
    /**
     * This is the shared counter behind name; incrementAndGet keeps names distinct even when
     * several threads call it.
     */
    private static final AtomicInteger names = new AtomicInteger();

    /**
     * Every combination of mode (concurrent, parallel) and dimensions (2, 3).
     */
    public static Collection<Object[]> modes() {
        // Each row is (parallel, dims), in the order of SpaceBaseTest's constructor parameters.
        return Arrays.asList(new Object[][]{{false, 2}, {false, 3}, {true, 2}, {true, 3}});
    }

    public static String name() {
        // Successive calls return test1, test2 and so on, so no two bases share a name unless a
        // test reuses one on purpose.
        return "test" + names.incrementAndGet();
    }

    public static SpaceBaseBuilder builder(boolean parallel, int dims) {
        final SpaceBaseBuilder builder = new SpaceBaseBuilder().setDimensions(dims);
        // Both executors get 2 threads; parallel picks DbExecutors.parallel, otherwise concurrent
        // is used.
        return parallel ? builder.setExecutor(DbExecutors.parallel(2)) : builder.setExecutor(DbExecutors.concurrent(2));
    }

    public static AABB box(Random rnd, int dims, double extent) {
        // Values are laid out as min, max per axis, the order AABB.create(double...) takes here.
        final double[] values = new double[2 * dims];
        for (int d = 0; d < dims; d++) {
            // Each lower bound lies in [0, 100) and each side is shorter than extent: with draws
            // 0.30 and 0.40 and an extent of 5, the axis spans 30 to 32.
            values[2 * d] = rnd.nextDouble() * 100;
            values[2 * d + 1] = values[2 * d] + rnd.nextDouble() * extent;
        }
        return AABB.create(values);
    }

    public static <T> Set<T> query(SpaceBase<T> sb, SpatialQuery<? super T> q) throws InterruptedException {
        final Set<T> found = new HashSet<T>();
        sb.query(q, new SpatialVisitor<T>() {
            @Override
            public void visit(T elem, SpatialToken token) {
                // synchronized guards the HashSet in case the query calls visit from more than one
                // thread.
                synchronized (found) {
                    found.add(elem);
                }
            }

            @Override
            public void done() {
            }
        }).join();
        return found;
    }

    public static <T> Set<T> querySet(SpaceBase<T> sb, SpatialQuery<? super T> q) throws InterruptedException {
        final Set<T> found = new HashSet<T>();
        sb.query(q, new SpatialSetVisitor<T>() {
            @Override
            public void visit(Set<T> elements, Set<ElementUpdater<T>> updaters) {
                found.addAll(elements);
            }
        }).join();
        return found;
    }

    public interface Predicate {
        boolean test(AABB aabb);
    }

    /**
     * Null entries are skipped, so deleted elements never count as expected matches.
     */
    public static Set<Integer> bruteForce(AABB[] boxes, Predicate p) {
        final Set<Integer> result = new HashSet<Integer>();
        for (int i = 0; i < boxes.length; i++) {
            if (boxes[i] != null && p.test(boxes[i]))
                result.add(i);
        }
        return result;
    }

    public static Set<Integer> all(AABB[] boxes) {
        final Set<Integer> result = new HashSet<Integer>();
        for (int i = 0; i < boxes.length; i++) {
            if (boxes[i] != null)
                result.add(i);
        }
        return result;
    }

    /**
     * Brute-force pairs within distance d of each other, both inside region (if any); for a self
     * join each unordered pair once, written smaller first.
     */
    public static Set<String> pairs(AABB[] a, AABB[] b, double d, AABB region, boolean self) {
        final Set<String> result = new HashSet<String>();
        for (int i = 0; i < a.length; i++) {
            // With self set, j starts after i, which skips pairing an element with itself and
            // lists each unordered pair once, smaller index first.
            for (int j = self ? i + 1 : 0; j < b.length; j++) {
                // With d = 0, only pairs at squared distance 0 count; with a region, both boxes
                // must intersect it.
                if (a[i].distanceSquared(b[j]) <= d * d && (region == null || (a[i].intersects(region) && b[j].intersects(region))))
                    result.add(i + "," + j);
            }
        }
        return result;
    }

    public static Set<String> unordered(Set<String> pairs) {
        final Set<String> result = new HashSet<String>();
        for (String p : pairs) {
            final String[] ij = p.split(",");
            final int i = Integer.parseInt(ij[0]), j = Integer.parseInt(ij[1]);
            // "7,3" becomes "3,7", so a self join that reports pairs in either order compares
            // equal to the output of pairs.
            result.add(Math.min(i, j) + "," + Math.max(i, j));
        }
        return result;
    }

    /**
     * Collects each visited pair as "outer,inner", failing on a pair visited twice.
     */
    public static class Pairs implements SpatialJoinVisitor<Integer, Integer> {
        public final Set<String> pairs = new HashSet<String>();

        @Override
        public synchronized void visit(Integer e1, SpatialToken t1, Integer e2, SpatialToken t2) {
            // Set.add returns false on a repeat, which turns a pair visited twice into an
            // AssertionError thrown out of the join.
            if (!pairs.add(e1 + "," + e2))
                throw new AssertionError("twice: " + e1 + "," + e2);
        }
    }

    private Spaces() {
    }
}
