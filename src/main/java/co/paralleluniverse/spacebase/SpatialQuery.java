package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.QueryResult;

/**
 * A predicate that decides which records will be returned from a query.
 * Queries are always performed on the tree snapshot available at the time the query was created.
 * <br/>
 * <strong>Thread safety:</strong><br/>
 * Queries <i>must</i> be <i>thread contained</i>, i.e. thread confined and all objects reachable through them must be thread confined
 * as well. For most queries this should pose no real restriction, but some query operations, like
 * {@link SpatialQueries#and(BoundedSpatialQuery, BoundedSpatialQuery) intersection}
 * and {@link SpatialQueries#or(BoundedSpatialQuery, BoundedSpatialQuery) union} may perform more costly operations, such as
 * {@link AABB#intersection(AABB, AABB) intersecting} rectangles that may produce new object allocations
 * during the query. To that end, it is possible to precalculate costly operations (e.g. intersection of rectangles) before
 * the query is run, and is otherwise the responsibility of the query implementation, to stay as thread
 * contained as possible. However, it is permissible for queries to mutate their {@code this} field, e.g.
 * for caching.
 * <br/>
 *
 * @param <T> the type of element returned from the query
 */
public interface SpatialQuery<T> {
    /**
     * Checks whether a bounding rectangle intersects the region this query matches.
     * <p/>
     * <strong>Important!!!</strong><br/>
     * Note that the bounding rectangle passed as a parameter is likely already published out of its confining
     * thread and should not be mutated, and furthermore, the rectangle should also <em>not</em> be published
     * to other threads. You should run in time and memory constant space.
     *
     * @param aabb the bounding rectangle to check
     * @return how the rectangle relates to the region this query matches
     */
    Result queryContainer(AABB aabb);

    /**
     * Checks whether an element matches this query.
     *
     * @param bounds the element's bounding rectangle
     * @param elem the element
     * @return whether the element matches
     */
    boolean queryElement(AABB bounds, T elem);

    /**
     * A result of the intersection of a rectangle with a query. A rectangle can have one of three results:
     * <ul>
     *  <li>contained in the rectangle that matches the query</li>
     *  <li>contained in the rectangle that doesn't match the query</li>
     *  <li>intersects both, so some of its elements may or may not match</li>
     * </ul>
     */
    enum Result implements QueryResult {/**
         * The bounding rectangle doesn't intersect the region represented by the query.
         * This result can safely be cached per tree node for as long as the two parent tree's nodes
         * are cached as well.
         */
        NONE {
            // any() and all() are both false, so no element under this rectangle can match.
            @Override
            public boolean any() {
                return false;
            }

            @Override
            public boolean all() {
                return false;
            }
        },
        /**
         * The bounding rectangle may be be contained in the region represented by the query.
         * This result can safely be cached per tree node for as long as the two parent tree's nodes
         * are cached as well.
         */
        SOME {
            // SOME is the only mixed case: any() is true and all() is false, so its elements may
            // or may not match.
            @Override
            public boolean any() {
                return true;
            }

            @Override
            public boolean all() {
                return false;
            }
        },
        /**
         * The bounding rectangle is contained in the region represented by the query.
         * This result can safely be cached for all the child nodes of a tree's node.
         */
        ALL {
            // The combinators in SpatialQueries rely on ALL being the identity for AND and the
            // absorbing value for OR.
            @Override
            public boolean any() {
                return true;
            }

            @Override
            public boolean all() {
                return true;
            }
        }}
}
