package co.paralleluniverse.spacebase;

import co.paralleluniverse.spacebase.queries.AllJoin;
import co.paralleluniverse.spacebase.queries.AllQuery;
import co.paralleluniverse.spacebase.queries.ContainedQuery;
import co.paralleluniverse.spacebase.queries.ContainsQuery;
import co.paralleluniverse.spacebase.queries.DistanceJoin;
import co.paralleluniverse.spacebase.queries.EqualsQuery;
import co.paralleluniverse.spacebase.queries.IntersectJoin;
import co.paralleluniverse.spacebase.queries.IntersectQuery;
import co.paralleluniverse.spacebase.queries.RangeQuery;

/**
 * Provides factory methods for {@link SpatialQuery queries} and {@link SpatialJoinQuery joins}.
 */
public final class SpatialQueries {
    /**
     * A query that matches all elements.
     */
    public static final SpatialQuery<Object> ALL_QUERY = new AllQuery<Object>();

    ///////////////// Queries ///////////////////////////////////

    /**
     * Returns a query that matches only those elements whose bounding rectangle is exactly equal to an argument.
     *
     * @param aabb the bounding rectangle for the matched element
     * @return the new query.
     */
    public static BoundedSpatialQuery<Object> equals(AABB aabb) {
        return new EqualsQuery<Object>(aabb);
    }

    /**
     * Returns a query that matches only those elements that exactly equal and whose bounding rectangle is exactly equal to the given
     * element and bounding rectangle.
     *
     * @param elem the element to match
     * @param bounds the bounding rectangle for the matched element
     * @return the new query.
     */
    public static <T> BoundedSpatialQuery<T> equals(final T elem, final AABB bounds) {
        // Keeps the bounds match of EqualsQuery and adds element equality. elem must be non-null,
        // because elem.equals is called on every bounds match.
        return new EqualsQuery<T>(bounds) {
            @Override
            public boolean queryElement(AABB aabb, T e) {
                // Bounds are compared first, so equals() runs only on candidates with identical
                // rectangles.
                if (super.queryElement(aabb, e))
                    return elem.equals(e);
                return false;
            }

            @Override
            public String toString() {
                return super.toString() + " elem: " + elem;
            }
        };
    }

    /**
     * Returns a query that matches only those elements that exactly equal and whose bounding rectangle is exactly equal to the given
     * element and bounding rectangle.
     *
     * @param enb a pair containing the element and bounding rectangle
     * @return the new query.
     */
    public static <T> BoundedSpatialQuery<T> equals(ElementAndBounds<T> enb) {
        // enb must be non-null. Its element and bounds are read once, when the query is built.
        return equals(enb.getElement(), enb.getBounds());
    }

    /**
     * Returns a query that matches all elements whose bounding boxes intersect this rectangle's.
     *
     * @return the new query.
     */
    public static SpatialQuery<Object> intersect(final AABB rect) {
        return new IntersectQuery<Object>(rect);
    }

    /**
     * Returns a query that matches all elements whose bounding boxes intersect this rectangle's or up to a distance from it
     *
     * @param rect a rectangle defining a region in space
     * @param distance the maximal distance from {@code rect}
     * @return the new query.
     */
    public static SpatialQuery<Object> range(AABB rect, double distance) {
        return new RangeQuery(rect, distance);
    }

    /**
     * Returns a query that matches all elements whose bounding box is completely contained in this rectangle.
     *
     * @return the new query.
     */
    public static BoundedSpatialQuery<Object> contained(AABB rect) {
        return new ContainedQuery<Object>(rect);
    }

    /**
     * Returns a query that matches all elements whose bounding box contains this rectangle.
     *
     * @return the new query.
     */
    public static SpatialQuery<Object> contain(final AABB rect) {
        return new ContainsQuery<Object>(rect);
    }

    ///////////////// Query Combinators ///////////////////////////////////
    /**
     * Returns a query that matches all elements not matched by an argument.
     *
     * @param query the query
     * @return the new query.
     */
    public static <T> SpatialQuery<T> not(final SpatialQuery<T> query) {
        // The wrapper implements FastSpatialQuery only when the inner query does, because the
        // indexed overload casts query to it.
        if (query instanceof FastSpatialQuery)
            return new FastSpatialQuery<T>() {
                @Override
                public Result queryContainer(IndexedAABB aabb, int index) {
                    // Negation swaps ALL and NONE and keeps SOME (see not(Result)).
                    return not(((FastSpatialQuery) query).queryContainer(aabb, index));
                }

                @Override
                public Result queryContainer(AABB aabb) {
                    return not(query.queryContainer(aabb));
                }

                @Override
                public boolean queryElement(AABB aabb, T elem) {
                    // Element negation is exact, unlike container results, where SOME stays SOME.
                    return !query.queryElement(aabb, elem);
                }

                @Override
                public String toString() {
                    return "NOT(" + query + ")";
                }
            };
        else
            return new SpatialQuery<T>() {
                @Override
                public Result queryContainer(AABB aabb) {
                    return not(query.queryContainer(aabb));
                }

                @Override
                public boolean queryElement(AABB aabb, T elem) {
                    return !query.queryElement(aabb, elem);
                }

                @Override
                public String toString() {
                    return "NOT(" + query + ")";
                }
            };
    }

    /**
     * Returns a query that is the conjunction of the two argument queries.
     *
     * @param query1 the first query
     * @param query2 the second query
     * @return the new query.
     */
    public static <T> SpatialQuery<T> and(final SpatialQuery<? super T> query1, final SpatialQuery<? super T> query2) {
        // The fast variant is chosen only if both operands are fast, since its indexed overload
        // casts each of them.
        if ((query1 instanceof FastSpatialQuery) && (query2 instanceof FastSpatialQuery))
            return new FastSpatialQuery<T>() {
                @Override
                public Result queryContainer(IndexedAABB aabb, int index) {
                    Result res1 = ((FastSpatialQuery) query1).queryContainer(aabb, index);
                    // If the first result is NONE, the conjunction is NONE whatever query2 says,
                    // so query2 is not evaluated.
                    if (res1 == Result.NONE)
                        return Result.NONE;
                    final Result res2 = ((FastSpatialQuery) query2).queryContainer(aabb, index);
                    return and(res1, res2);
                }

                @Override
                public Result queryContainer(AABB aabb) {
                    Result res1 = query1.queryContainer(aabb);
                    if (res1 == Result.NONE)
                        return Result.NONE;
                    final Result res2 = query2.queryContainer(aabb);
                    return and(res1, res2);
                }

                @Override
                public boolean queryElement(AABB aabb, T elem) {
                    // The && means query2 sees only elements that query1 accepted.
                    return query1.queryElement(aabb, elem) && query2.queryElement(aabb, elem);
                }

                @Override
                public String toString() {
                    return "AND(" + query1 + ", " + query2 + ")";
                }
            };
        else
            return new SpatialQuery<T>() {
                @Override
                public Result queryContainer(AABB aabb) {
                    Result res1 = query1.queryContainer(aabb);
                    // Same short-circuit as the fast variant: NONE from query1 skips query2.
                    if (res1 == Result.NONE)
                        return Result.NONE;
                    final Result res2 = query2.queryContainer(aabb);
                    return and(res1, res2);
                }

                @Override
                public boolean queryElement(AABB aabb, T elem) {
                    return query1.queryElement(aabb, elem) && query2.queryElement(aabb, elem);
                }

                @Override
                public String toString() {
                    return "AND(" + query1 + ", " + query2 + ")";
                }
            };
    }

    /**
     * Returns a query that is the conjunction of the two argument queries.
     *
     * @param query1 the first query
     * @param query2 the second query
     * @return the new query.
     */
    public static <T> BoundedSpatialQuery<T> and(final BoundedSpatialQuery<? super T> query1, final SpatialQuery<? super T> query2) {
        if ((query1 instanceof FastSpatialQuery) && (query2 instanceof FastSpatialQuery))
            return new FastBoundedQuery<T>() {
                @Override
                public AABB getBounds() {
                    // The conjunction matches nothing that query1 rejects, so query1's bounds are
                    // reused unchanged as its bounds.
                    return query1.getBounds();
                }

                @Override
                public Result queryContainer(IndexedAABB aabb, int index) {
                    Result res1 = ((FastSpatialQuery) query1).queryContainer(aabb, index);
                    if (res1 == Result.NONE)
                        return Result.NONE;
                    final Result res2 = ((FastSpatialQuery) query2).queryContainer(aabb, index);
                    return and(res1, res2);
                }

                @Override
                public Result queryContainer(AABB aabb) {
                    Result res1 = query1.queryContainer(aabb);
                    if (res1 == Result.NONE)
                        return Result.NONE;
                    final Result res2 = query2.queryContainer(aabb);
                    return and(res1, res2);
                }

                @Override
                public boolean queryElement(AABB aabb, T elem) {
                    return query1.queryElement(aabb, elem) && query2.queryElement(aabb, elem);
                }

                @Override
                public String toString() {
                    return "AND(" + query1 + ", " + query2 + ") bounds: " + getBounds();
                }
            };
        else
            return new BoundedSpatialQuery<T>() {
                @Override
                public AABB getBounds() {
                    return query1.getBounds();
                }

                @Override
                public Result queryContainer(AABB aabb) {
                    Result res1 = query1.queryContainer(aabb);
                    if (res1 == Result.NONE)
                        return Result.NONE;
                    final Result res2 = query2.queryContainer(aabb);
                    return and(res1, res2);
                }

                @Override
                public boolean queryElement(AABB aabb, T elem) {
                    return query1.queryElement(aabb, elem) && query2.queryElement(aabb, elem);
                }

                @Override
                public String toString() {
                    return "AND(" + query1 + ", " + query2 + ") bounds: " + getBounds();
                }
            };
    }

    /**
     * Returns a query that is the conjunction of the two argument queries.
     *
     * @param query1 the first query
     * @param query2 the second query
     * @return the new query.
     */
    public static <T> BoundedSpatialQuery<T> and(final SpatialQuery<? super T> query1, final BoundedSpatialQuery<? super T> query2) {
        // Swapping puts the bounded query first. It is therefore evaluated first and printed first
        // by toString.
        return and(query2, query1);
    }

    /**
     * Returns a query that is the conjunction of the two argument queries.
     *
     * @param query1 the first query
     * @param query2 the second query
     * @return the new query.
     */
    public static <T> BoundedSpatialQuery<T> and(final BoundedSpatialQuery<? super T> query1, final BoundedSpatialQuery<? super T> query2) {
        // The intersection is computed once here, not on every call, in line with the
        // thread-containment advice in SpatialQuery.
        final AABB bounds = AABB.intersection(query1.getBounds(), query2.getBounds());
        // When the intersected bounds are not valid, the shared NONE_QUERY is returned. The
        // unchecked cast holds because NONE_QUERY never looks at the element.
        if (!bounds.isValid())
            return (BoundedSpatialQuery<T>) NONE_QUERY;

        if ((query1 instanceof FastSpatialQuery) && (query2 instanceof FastSpatialQuery))
            return new FastBoundedQuery<T>() {
                @Override
                public AABB getBounds() {
                    return bounds;
                }

                @Override
                public Result queryContainer(IndexedAABB aabb, int index) {
                    Result res1 = ((FastSpatialQuery) query1).queryContainer(aabb, index);
                    if (res1 == Result.NONE)
                        return Result.NONE;
                    final Result res2 = ((FastSpatialQuery) query2).queryContainer(aabb, index);
                    return and(res1, res2);
                }

                @Override
                public Result queryContainer(AABB aabb) {
                    Result res1 = query1.queryContainer(aabb);
                    if (res1 == Result.NONE)
                        return Result.NONE;
                    final Result res2 = query2.queryContainer(aabb);
                    return and(res1, res2);
                }

                @Override
                public boolean queryElement(AABB aabb, T elem) {
                    return query1.queryElement(aabb, elem) && query2.queryElement(aabb, elem);
                }

                @Override
                public String toString() {
                    return "AND(" + query1 + ", " + query2 + ") bounds: " + getBounds();
                }
            };
        else
            return new BoundedSpatialQuery<T>() {
                @Override
                public AABB getBounds() {
                    return bounds;
                }

                @Override
                public Result queryContainer(AABB aabb) {
                    Result res1 = query1.queryContainer(aabb);
                    if (res1 == Result.NONE)
                        return Result.NONE;
                    final Result res2 = query2.queryContainer(aabb);
                    return and(res1, res2);
                }

                @Override
                public boolean queryElement(AABB aabb, T elem) {
                    return query1.queryElement(aabb, elem) && query2.queryElement(aabb, elem);
                }

                @Override
                public String toString() {
                    return "AND(" + query1 + ", " + query2 + ") bounds: " + getBounds();
                }
            };
    }

    /**
     * Returns a query that is the disjunction of the two argument queries.
     *
     * @param query1 the first query
     * @param query2 the second query
     * @return the new query.
     */
    public static <T> SpatialQuery<T> or(final SpatialQuery<? super T> query1, final SpatialQuery<? super T> query2) {
        if ((query1 instanceof FastSpatialQuery) && (query2 instanceof FastSpatialQuery))
            return new FastSpatialQuery<T>() {
                @Override
                public Result queryContainer(IndexedAABB aabb, int index) {
                    Result res1 = ((FastSpatialQuery) query1).queryContainer(aabb, index);
                    // ALL absorbs any second result in a disjunction, so query2 is skipped. NONE
                    // or SOME from query1 still goes through or(Result, Result).
                    if (res1 == Result.ALL)
                        return Result.ALL;
                    final Result res2 = ((FastSpatialQuery) query2).queryContainer(aabb, index);
                    return or(res1, res2);
                }

                @Override
                public Result queryContainer(AABB aabb) {
                    Result res1 = query1.queryContainer(aabb);
                    if (res1 == Result.ALL)
                        return Result.ALL;
                    final Result res2 = query2.queryContainer(aabb);
                    return or(res1, res2);
                }

                @Override
                public boolean queryElement(AABB aabb, T elem) {
                    // The || stops at the first query that accepts the element.
                    return query1.queryElement(aabb, elem) || query2.queryElement(aabb, elem);
                }

                @Override
                public String toString() {
                    return "OR(" + query1 + ", " + query2 + ")";
                }
            };
        else
            return new SpatialQuery<T>() {
                @Override
                public Result queryContainer(AABB aabb) {
                    Result res1 = query1.queryContainer(aabb);
                    if (res1 == Result.ALL)
                        return Result.ALL;
                    final Result res2 = query2.queryContainer(aabb);
                    return or(res1, res2);
                }

                @Override
                public boolean queryElement(AABB aabb, T elem) {
                    return query1.queryElement(aabb, elem) || query2.queryElement(aabb, elem);
                }

                @Override
                public String toString() {
                    return "OR(" + query1 + ", " + query2 + ")";
                }
            };
    }

    /**
     * Returns a query that is the disjunction of the two argument queries.
     *
     * @param query1 the first query
     * @param query2 the second query
     * @return the new query.
     */
    public static <T> BoundedSpatialQuery<T> or(final BoundedSpatialQuery<? super T> query1, final BoundedSpatialQuery<? super T> query2) {
        // The union covers everything either operand can match. It is computed once, when the
        // query is built.
        final AABB bounds = AABB.union(query1.getBounds(), query2.getBounds());
        if ((query1 instanceof FastSpatialQuery) && (query2 instanceof FastSpatialQuery))
            return new FastBoundedQuery<T>() {
                @Override
                public AABB getBounds() {
                    return bounds;
                }

                @Override
                public Result queryContainer(IndexedAABB aabb, int index) {
                    Result res1 = ((FastSpatialQuery) query1).queryContainer(aabb, index);
                    if (res1 == Result.ALL)
                        return Result.ALL;
                    final Result res2 = ((FastSpatialQuery) query2).queryContainer(aabb, index);
                    return or(res1, res2);
                }

                @Override
                public Result queryContainer(AABB aabb) {
                    Result res1 = query1.queryContainer(aabb);
                    if (res1 == Result.ALL)
                        return Result.ALL;
                    final Result res2 = query2.queryContainer(aabb);
                    return or(res1, res2);
                }

                @Override
                public boolean queryElement(AABB aabb, T elem) {
                    return query1.queryElement(aabb, elem) || query2.queryElement(aabb, elem);
                }

                @Override
                public String toString() {
                    return "OR(" + query1 + ", " + query2 + ") bounds: " + getBounds();
                }
            };
        else
            return new BoundedSpatialQuery<T>() {
                @Override
                public AABB getBounds() {
                    return bounds;
                }

                @Override
                public Result queryContainer(AABB aabb) {
                    Result res1 = query1.queryContainer(aabb);
                    if (res1 == Result.ALL)
                        return Result.ALL;
                    final Result res2 = query2.queryContainer(aabb);
                    return or(res1, res2);
                }

                @Override
                public boolean queryElement(AABB aabb, T elem) {
                    return query1.queryElement(aabb, elem) || query2.queryElement(aabb, elem);
                }

                @Override
                public String toString() {
                    return "OR(" + query1 + ", " + query2 + ") bounds: " + getBounds();
                }
            };
    }

    /**
     * SOME stays SOME because a container partly inside the region is also partly outside it. For
     * example, not(ALL) = NONE and not(NONE) = ALL.
     */
    private static SpatialQuery.Result not(SpatialQuery.Result res) {
        switch (res) {
            case ALL:
                return SpatialQuery.Result.NONE;
            case SOME:
                return SpatialQuery.Result.SOME;
            case NONE:
                return SpatialQuery.Result.ALL;
            // All three constants are handled above, so this is reached only if Result gains
            // another constant.
            default:
                throw new RuntimeException("Unexpected result: " + res);
        }
    }

    /**
     * NONE dominates, ALL is the identity, and anything else gives SOME. For example, and(ALL,
     * SOME) = SOME, and(SOME, ALL) = SOME, and(ALL, ALL) = ALL.
     */
    private static SpatialQuery.Result and(SpatialQuery.Result res1, SpatialQuery.Result res2) {
        if (res1 == SpatialQuery.Result.NONE || res2 == SpatialQuery.Result.NONE)
            return SpatialQuery.Result.NONE;
        if (res1 == SpatialQuery.Result.ALL)
            return res2;
        return SpatialQuery.Result.SOME;
    }

    /**
     * ALL dominates and NONE is the identity. For example, or(NONE, SOME) = SOME, or(SOME, SOME) =
     * SOME, or(NONE, NONE) = NONE.
     */
    private static SpatialQuery.Result or(SpatialQuery.Result res1, SpatialQuery.Result res2) {
        if (res1 == SpatialQuery.Result.ALL || res2 == SpatialQuery.Result.ALL)
            return SpatialQuery.Result.ALL;
        if (res1 == SpatialQuery.Result.NONE)
            return res2;
        return SpatialQuery.Result.SOME;
    }

    /**
     * Same table as the private and(Result, Result), but null is rejected with
     * IllegalArgumentException. For example, (ALL, SOME) gives SOME and (NONE, ALL) gives NONE.
     */
    public static SpatialQuery.Result composeResults(SpatialQuery.Result result1, SpatialQuery.Result result2) {
        if (result1 == null)
            throw new IllegalArgumentException("result1 is null");
        if (result2 == null)
            throw new IllegalArgumentException("result2 is null");
        // The non-short-circuit | and & evaluate both comparisons. On booleans the outcome is the
        // same as || and &&.
        if ((result1 == SpatialQuery.Result.NONE) | (result2 == SpatialQuery.Result.NONE))
            return SpatialQuery.Result.NONE;
        if ((result1 == SpatialQuery.Result.ALL) & (result2 == SpatialQuery.Result.ALL))
            return SpatialQuery.Result.ALL;
        return SpatialQuery.Result.SOME;
    }

    /**
     * Shared query that matches nothing, returned by the bounded and() when the bounds do not
     * overlap validly. It can stand for any element type because it ignores the element.
     */
    public static final BoundedSpatialQuery<Object> NONE_QUERY = new FastBoundedQuery<Object>() {
        @Override
        public AABB getBounds() {
            // INVALID_AABB is read on each call, not when this object is built. By the time
            // getBounds can be called, class initialization has set it, even though it is declared
            // below.
            return INVALID_AABB;
        }

        @Override
        public SpatialQuery.Result queryContainer(AABB aabb) {
            return SpatialQuery.Result.NONE;
        }

        @Override
        public SpatialQuery.Result queryContainer(IndexedAABB node, int child) {
            return SpatialQuery.Result.NONE;
        }

        @Override
        public boolean queryElement(AABB aabb, Object elem) {
            return false;
        }

        @Override
        public String toString() {
            return super.toString() + " - NONE QUERY";
        }
    };
    private static final AABB INVALID_AABB = AABB.create(2);

    ///////////////// Joins ///////////////////////////////////
    public static final SpatialJoinQuery<Object, Object> JOIN_ALL_QUERY = new AllJoin<>();

    /**
     * Rejects every pair at every level, indexed or plain, so a join using it yields nothing.
     */
    public static final SpatialJoinQuery<Object, Object> JOIN_NONE_QUERY = new FastJoinQuery<Object, Object>() {
        @Override
        public boolean join(IndexedAABB aabb1, int index1, IndexedAABB aabb2, int index2) {
            return false;
        }

        @Override
        public boolean join(AABB aabb, IndexedAABB node, int index) {
            return false;
        }

        @Override
        public boolean join(AABB aabb1, AABB aabb2) {
            return false;
        }

        @Override
        public boolean joinElements(AABB aabb1, Object elem1, AABB aabb2, Object elem2) {
            return false;
        }

        @Override
        public String toString() {
            return super.toString() + " - JOIN_NONE_QUERY";
        }
    };
    private static final SpatialJoinQuery<Object, Object> JOIN_INTERSECT = new IntersectJoin<>();

    /**
     * Returns a join that matches whenever two elements' bounding boxes intersect.
     *
     * @return the new join.
     */
    public static SpatialJoinQuery<Object, Object> intersect() {
        // Every call returns the same shared instance.
        return JOIN_INTERSECT;
    }

    /**
     * Returns a join that matches whenever two elements' bounding boxes intersect or up to a distance from each other
     *
     * @return the new join.
     */
    public static SpatialJoinQuery<Object, Object> distance(double distance) {
        // Zero is accepted. Negative distances are rejected before construction.
        if (distance < 0)
            throw new IllegalArgumentException("distance is < 0");
        return new DistanceJoin(distance);
    }

    private static void validateAABB(AABB aabb) {
        if (aabb == null)
            throw new NullPointerException("aabb is null");
        if (!aabb.isValid())
            throw new IllegalArgumentException("aabb is invalid");
    }

    /**
     * No instances: the class holds only static factories and constants.
     */
    private SpatialQueries() {
    }
}
