package co.paralleluniverse.spacebase.queries;

import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.SpatialQuery;

import java.util.Arrays;

/**
 * Queries elements within a polygon region.
 */
class PolygonQuery<T> {

    /*
     * Point-in-polygon tests are done by counting the polygon edges crossed by a ray from the point.
     */
    private double[] x;
    /**
     * x[i], y[i] is vertex i. Edge i runs from vertex i to vertex next(i), so N vertices give N
     * edges and the last edge closes back to vertex 0.
     */
    private double[] y;

    /**
     * m[i], b[i] describe edge i as the line y = m*x + b and are filled by initMB. For example,
     * the edge (0,0) to (2,4) gives m = 2 and b = 0.
     */
    private double[] m;
    private double[] b;

    /**
     * Bounding box of the vertices. It lets query, queryVert and queryHoriz reject far-away input
     * before walking the edges.
     */
    private final AABB aabb;

    public PolygonQuery(double[] x, double[] y) {
        if (x.length != y.length)
            throw new IllegalArgumentException("x and y arrays are not of the same length.");

        // These are copies because initMB nudges vertices in place, which leaves the caller's
        // arrays untouched.
        this.x = Arrays.copyOf(x, x.length);
        this.y = Arrays.copyOf(y, y.length);

        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;

        for (int i = 0; i < x.length; i++) {
            minX = Math.min(minX, x[i]);
            minY = Math.min(minY, y[i]);
            maxX = Math.max(maxX, x[i]);
            maxY = Math.max(maxY, y[i]);
        }
        this.aabb = AABB.create(minX, maxX, minY, maxY);

        // Runs after aabb is computed, so the bounding box uses the coordinates as given, before
        // any nudge.
        initMB();
    }

    /**
     * Order matters: cheap box tests come first, then each side of the given box is tested against
     * the edges. A box that contains the whole polygon box gives SOME. SOME also results when any
     * side crosses an edge, and otherwise ALL when both vertical sides lie wholly inside the
     * polygon.
     */
    public SpatialQuery.Result query(AABB aabb) {
        if (!this.aabb.intersects(aabb))
            return SpatialQuery.Result.NONE;

        if (aabb.contains(this.aabb))
            return SpatialQuery.Result.SOME;

        SpatialQuery.Result minX = queryVert(aabb.min(AABB.X), aabb.min(AABB.Y), aabb.max(AABB.Y));
        if (minX == SpatialQuery.Result.SOME)
            return SpatialQuery.Result.SOME;

        SpatialQuery.Result maxX = queryVert(aabb.max(AABB.X), aabb.min(AABB.Y), aabb.max(AABB.Y));
        if (maxX == SpatialQuery.Result.SOME)
            return SpatialQuery.Result.SOME;

        SpatialQuery.Result minY = queryHoriz(aabb.min(AABB.Y), aabb.min(AABB.X), aabb.max(AABB.X));
        if (minY == SpatialQuery.Result.SOME)
            return SpatialQuery.Result.SOME;

        SpatialQuery.Result maxY = queryHoriz(aabb.max(AABB.Y), aabb.min(AABB.X), aabb.max(AABB.X));
        if (maxY == SpatialQuery.Result.SOME)
            return SpatialQuery.Result.SOME;

        // No side crosses an edge, so the vertical sides decide ALL.
        if (minX == SpatialQuery.Result.ALL && maxX == SpatialQuery.Result.ALL)
            return SpatialQuery.Result.ALL;

        // No side crosses an edge and the vertical sides are not both inside.
        return SpatialQuery.Result.NONE;
    }

    /**
     * Casts a ray from the point toward larger y. An odd number of edges crossed above the point
     * means the point is inside.
     */
    public boolean isIn(double xp, double yp) {
        final int N = x.length; // number of vertices = edges

        boolean oddNodes = false;
        for (int n = 0; n < N; n++) {
            int n1 = next(n);

            // The half-open x span [low, high) counts a vertex shared by two edges only once.
            if (xp >= x[n] && xp < x[n1] || xp >= x[n1] && xp < x[n]) {
                final double yl = (m[n] * xp + b[n]);

                if (yl > yp)
                    oddNodes = !oddNodes;
            }
        }
        return oddNodes;
    }

    /**
     * Classifies the vertical segment x = xp, from minY to maxY. An edge crossing within that
     * range gives SOME. Odd crossing counts both above and below mean the whole segment is inside,
     * giving ALL. Anything else gives NONE.
     */
    private SpatialQuery.Result queryVert(double xp, double minY, double maxY) {
        // Outside the polygon's x range, no edge can span xp.
        if (xp < aabb.min(AABB.X) || xp > aabb.max(AABB.X))
            return SpatialQuery.Result.NONE; // quick out of bounds

        final int N = x.length; // number of vertices = edges

        int over = 0, under = 0;

        for (int n = 0; n < N; n++) {
            int n1 = next(n);

            if ((xp >= x[n]) && (xp < x[n1]) || (xp >= x[n1]) && (xp < x[n])) {
                final double yl = (m[n] * xp + b[n]);

                if (yl >= minY && yl <= maxY)
                    return SpatialQuery.Result.SOME; // intersection

                if (yl > maxY)
                    over++;
                if (yl < minY)
                    under++;
            }
        }
        // For example, one crossing above and one below gives two odd counts, so the segment lies
        // between them, inside the polygon.
        if (over % 2 != 0 && under % 2 != 0)
            return SpatialQuery.Result.ALL;
        return SpatialQuery.Result.NONE;
    }

    /**
     * Horizontal counterpart of queryVert, counting crossings to the right and left of the
     * segment.
     */
    private SpatialQuery.Result queryHoriz(double yp, double minX, double maxX) {
        if (yp < aabb.min(AABB.Y) || yp > aabb.max(AABB.Y))
            return SpatialQuery.Result.NONE; // quick out of bounds

        final int N = x.length; // number of vertices = edges

        int right = 0, left = 0;

        for (int n = 0; n < N; n++) {
            int n1 = next(n);

            if ((yp >= y[n]) && (yp < y[n1]) || (yp >= y[n1]) && (yp < y[n])) {
                // Solves y = m*x + b for x. m is never zero here because initMB separates vertices
                // with equal y.
                final double xl = (yp - b[n]) / m[n];

                if (xl >= minX && xl <= maxX)
                    return SpatialQuery.Result.SOME; // intersection

                if (xl > maxX)
                    right++;
                if (xl < minX)
                    left++;
            }
        }
        if (right % 2 != 0 && left % 2 != 0)
            return SpatialQuery.Result.ALL;
        return SpatialQuery.Result.NONE;
    }

    /**
     * Vertices whose x or y values differ by less than 1e-15 are pulled 1e-12 apart (or one ulp,
     * where coordinates are too large for 1e-12 to register), which keeps every slope finite and
     * nonzero. For example, (1,0) to (1,5) becomes (1,0) to (1+1e-12,5),
     * giving m of about 5e12. Moving x[n1] also moves the start of edge n1, which is computed on a
     * later iteration.
     */
    private void initMB() { // sets up the coeffs m and b which define the straight line equation y=mx+b that describes
                            // each edge
        final int N = x.length; // number of vertices = edges

        m = new double[N];
        b = new double[N];

        for (int n = 0; n < N; n++) {
            final int n1 = next(n);

            if (eq(x[n1], x[n])) // eliminate the problem of having two vertices with the same x-value
                x[n1] += Math.max(1e-12, Math.ulp(x[n1])); // simply move the other vertex, it is only a small displacement

            if (eq(y[n1], y[n])) // eliminate the problem of having two vertices with the same y-value
                y[n1] += Math.max(1e-12, Math.ulp(y[n1])); // simply move the other vertex, it is only a small displacement

            m[n] = (y[n1] - y[n]) / (x[n1] - x[n]);
            b[n] = y[n] - m[n] * x[n];
        }
    }

    /**
     * Wraps the last index to 0, which closes the polygon.
     */
    private int next(int i) {
        return i < (x.length - 1) ? i + 1 : 0;
    }

    /**
     * Uses an absolute tolerance of 1e-15, whatever the size of the coordinates.
     */
    private static boolean eq(double a, double b) {
        return Math.abs(a - b) < 1e-15;
    }
}
