package co.paralleluniverse.spacebase.queries;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.SpatialQuery.Result;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * A box that crosses the polygon's boundary is classified SOME, not ALL or NONE.
 */
public class PolygonQueryTest {
    @Test
    public void notchAcrossTheTopSide() {
        // a U whose notch (4..6, 4..10) cuts the box's top side while its vertical sides lie inside
        final PolygonQuery<Object> u = new PolygonQuery<Object>(new double[]{0, 10, 10, 6, 6, 4, 4, 0}, new double[]{0, 0, 10, 10, 4, 4, 10, 10});
        // All four corners of this box lie in the U's arms, yet the notch (x 4..6) cuts its top
        // edge y = 6, so only part of it is inside.
        assertEquals(Result.SOME, u.query(AABB.create(3, 7, 1, 6)));
        // This box lies wholly in the left arm (x < 4) and the base, clear of the notch.
        assertEquals(Result.ALL, u.query(AABB.create(1, 3, 1, 6)));
    }

    @Test
    public void verticalEdgeAtLargeCoordinates() {
        final PolygonQuery<Object> square = new PolygonQuery<Object>(new double[]{1e5, 1e5 + 10, 1e5 + 10, 1e5}, new double[]{1e5, 1e5, 1e5 + 10, 1e5 + 10});
        // The box spans x from 1e5+5 to 1e5+20, so it crosses the square's right edge at x =
        // 1e5+10.
        assertEquals(Result.SOME, square.query(AABB.create(1e5 + 5, 1e5 + 20, 1e5 + 2, 1e5 + 8)));
    }
}
