package co.paralleluniverse.spacebase;

import java.io.Serializable;

/**
 * An Axis-Aligned Bounding Box.
 */
public abstract class AABB implements Cloneable, Serializable {
    /**
     * Tolerance used by equals(AABB) and equals(Object).
     */
    public static final double EPS = 1E-8;
    /**
     * Dimension indexes for min(dim) and max(dim).
     */
    public static final int X = 0;
    public static final int Y = 1;
    public static final int Z = 2;

    /**
     * Creates an empty AABB with the given number of dimensions (2 or 3) backed by doubles.
     */
    public static MutableAABB create(int dims) {
        return createD(dims);
    }

    /**
     * Creates an empty AABB with the given number of dimensions (2 or 3) backed by doubles.
     */
    public static MutableAABB createD(int dims) {
        switch (dims) {
            case 2:
                return new AABB2();
            case 3:
                return new AABB3();
            default:
                throw new IllegalArgumentException("Dims must be 2 or 3, but it's " + dims);
        }
    }

    /**
     * Creates an empty AABB with the given number of dimensions (2 or 3) backed by floats.
     */
    public static MutableAABB createF(int dims) {
        switch (dims) {
            case 2:
                return new AABB2f();
            case 3:
                return new AABB3f();
            default:
                throw new IllegalArgumentException("Dims must be 2 or 3, but it's " + dims);
        }
    }

    /**
     * Creates an AABB from a <tt>double[]</tt> with the given number of dimensions (2 or 3) backed by doubles. The values are read according to
     * the following format for a 2D AABB:
     * <ul>
     * <li><code>values[offset + 0]</code> - min X</li>
     * <li><code>values[offset + 1]</code> - max X</li>
     * <li><code>values[offset + 2]</code> - min Y</li>
     * <li><code>values[offset + 3]</code> - max Y</li>
     * </ul>
     *
     * and for a 3D AABB:
     * <ul>
     * <li><code>values[offset + 0]</code> - min X</li>
     * <li><code>values[offset + 1]</code> - max X</li>
     * <li><code>values[offset + 2]</code> - min Y</li>
     * <li><code>values[offset + 3]</code> - max Y</li>
     * <li><code>values[offset + 4]</code> - min Z</li>
     * <li><code>values[offset + 5]</code> - max Z</li>
     * </ul>
     *
     * @param dims the number of dimensions of the AABB.
     * @param values the double array.
     * @param offset the offset in the array where to start reading the values.
     */
    public static MutableAABB create(int dims, double[] values, int offset) {
        return createD(dims, values, offset);
    }

    /**
     * Creates an AABB from a <tt>float[]</tt> with the given number of dimensions (2 or 3) backed by floats. The values are read according to
     * the following format for a 2D AABB:
     * <ul>
     * <li><code>values[offset + 0]</code> - min X</li>
     * <li><code>values[offset + 1]</code> - max X</li>
     * <li><code>values[offset + 2]</code> - min Y</li>
     * <li><code>values[offset + 3]</code> - max Y</li>
     * </ul>
     *
     * and for a 3D AABB:
     * <ul>
     * <li><code>values[offset + 0]</code> - min X</li>
     * <li><code>values[offset + 1]</code> - max X</li>
     * <li><code>values[offset + 2]</code> - min Y</li>
     * <li><code>values[offset + 3]</code> - max Y</li>
     * <li><code>values[offset + 4]</code> - min Z</li>
     * <li><code>values[offset + 5]</code> - max Z</li>
     * </ul>
     *
     * @param dims the number of dimensions of the AABB.
     * @param values the float array.
     * @param offset the offset in the array where to start reading the values.
     */
    public static MutableAABB create(int dims, float[] values, int offset) {
        return createF(dims, values, offset);
    }

    /**
     * Reads 2 * dims values starting at offset, as pairs of min and max.
     */
    static MutableAABB createD(int dims, double[] values, int offset) {
        final MutableAABB aabb = create(dims);
        aabb.read(values, offset);
        return aabb;
    }

    static MutableAABB createF(int dims, float[] values, int offset) {
        final MutableAABB aabb = createF(dims);
        aabb.read(values, offset);
        return aabb;
    }

    /**
     * Creates an AABB from the given values.
     * The values must be according to the following format for a 2D AABB:
     * <ul>
     * <li><code>values[0]</code> - min X</li>
     * <li><code>values[1]</code> - max X</li>
     * <li><code>values[2]</code> - min Y</li>
     * <li><code>values[3]</code> - max Y</li>
     * </ul>
     *
     * and for a 3D AABB:
     * <ul>
     * <li><code>values[0]</code> - min X</li>
     * <li><code>values[1]</code> - max X</li>
     * <li><code>values[2]</code> - min Y</li>
     * <li><code>values[3]</code> - max Y</li>
     * <li><code>values[4]</code> - min Z</li>
     * <li><code>values[5]</code> - max Z</li>
     * </ul>
     *
     * @param values the values.
     */
    public static MutableAABB create(double... values) {
        // The array length decides the dimension count.
        if (values.length != 4 && values.length != 6)
            throw new IllegalArgumentException("Array must be of size 4 (for a 2D) or 6 (for a 3D), but got " + values.length);

        // Example: 4 values give 4 / 2 = 2 dimensions, and 6 values give 3.
        return createD(values.length / 2, values, 0);
    }

    /**
     * Creates an AABB from the given values.
     * The values must be according to the following format for a 2D AABB:
     * <ul>
     * <li><code>values[0]</code> - min X</li>
     * <li><code>values[1]</code> - max X</li>
     * <li><code>values[2]</code> - min Y</li>
     * <li><code>values[3]</code> - max Y</li>
     * </ul>
     *
     * and for a 3D AABB:
     * <ul>
     * <li><code>values[0]</code> - min X</li>
     * <li><code>values[1]</code> - max X</li>
     * <li><code>values[2]</code> - min Y</li>
     * <li><code>values[3]</code> - max Y</li>
     * <li><code>values[4]</code> - min Z</li>
     * <li><code>values[5]</code> - max Z</li>
     * </ul>
     *
     * @param values the values.
     */
    public static MutableAABB create(float... values) {
        if (values.length != 4 && values.length != 6)
            throw new IllegalArgumentException("Array must be of size 4 (for a 2D) or 6 (for a 3D), but got " + values.length);

        return createF(values.length / 2, values, 0);
    }

    /**
     * Creates a 2D AABB.
     * @param minX min X
     * @param maxX max X
     * @param minY min Y
     * @param maxY max Y
     */
    public static MutableAABB create(double minX, double maxX, double minY, double maxY) {
        return createD(minX, maxX, minY, maxY);
    }

    /**
     * Creates a 2D AABB backed by floats.
     * @param minX min X
     * @param maxX max X
     * @param minY min Y
     * @param maxY max Y
     */
    public static MutableAABB create(float minX, float maxX, float minY, float maxY) {
        return createF(minX, maxX, minY, maxY);
    }

    static MutableAABB createD(double minX, double maxX, double minY, double maxY) {
        return new AABB2(minX, maxX, minY, maxY);
    }

    static MutableAABB createF(float minX, float maxX, float minY, float maxY) {
        return new AABB2f(minX, maxX, minY, maxY);
    }

    /**
     * Creates a 3D AABB.
     * @param minX min X
     * @param maxX max X
     * @param minY min Y
     * @param maxY max Y
     * @param minZ min Z
     * @param maxZ max Z
     */
    public static MutableAABB create(double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
        return createD(minX, maxX, minY, maxY, minZ, maxZ);
    }

    /**
     * Creates a 3D AABB backed by floats.
     * @param minX min X
     * @param maxX max X
     * @param minY min Y
     * @param maxY max Y
     * @param minZ min Z
     * @param maxZ max Z
     */
    public static MutableAABB create(float minX, float maxX, float minY, float maxY, float minZ, float maxZ) {
        return createF(minX, maxX, minY, maxY, minZ, maxZ);
    }

    static MutableAABB createD(double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
        return new AABB3(minX, maxX, minY, maxY, minZ, maxZ);
    }

    static MutableAABB createF(float minX, float maxX, float minY, float maxY, float minZ, float maxZ) {
        return new AABB3f(minX, maxX, minY, maxY, minZ, maxZ);
    }

    /**
     * Returns an AABB that is the union result (i.e the smallest AABB enclosing all given AABBs.)
     * @param aabbs the AABBs to unite.
     * @return a new AABB.
     */
    public static AABB union(AABB... aabbs) {
        if (aabbs.length == 0)
            throw new IllegalArgumentException("Must pass at least one AABB");

        // The first box is copied, so enlarge changes only the copy and no argument is modified.
        AABB aabb = AABB.dup(aabbs[0]);
        for (int i = 1; i < aabbs.length; i++)
            aabb.enlarge(aabbs[i]);
        return aabb;
    }

    /**
     * Returns an AABB that is the intersection of all given AABBs.
     * @param aabbs the AABBs to intersect.
     * @return a new AABB.
     */
    public static AABB intersection(AABB... aabbs) {
        if (aabbs.length == 0)
            throw new IllegalArgumentException("Must pass at least one AABB");

        // Once an intersect step empties the result, later steps return early, so the result stays
        // empty.
        AABB aabb = AABB.dup(aabbs[0]);
        for (int i = 1; i < aabbs.length; i++)
            aabb.intersect(aabbs[i]);
        return aabb;
    }

    /**
     * Creates an independent copy of the given AABB.
     * @param aabb the AABB to copy.
     */
    public static MutableAABB dup(AABB aabb) {
        // Always backed by doubles, because create(dims) calls createD, even when aabb is backed
        // by floats.
        final MutableAABB c = create(aabb.dims());
        c.copy(aabb);
        return c;
    }

    /**
     * Returns true if this AABB's values are backed by doubles, or false if it's backed by floats.
     */
    public abstract boolean isDouble();

    /**
     * Returns the number of dimensions (2 or 3)
     */
    public abstract int dims();

    /**
     * Returns the minimum value of the dimension <tt>dim</tt>.
     */
    public abstract double min(int dim);
    
    protected abstract void min(int dim, double min);

    /**
     * Returns the maximum value of the dimension <tt>dim</tt>.
     */
    public abstract double max(int dim);

    protected abstract void max(int dim, double max);

    @Override
    public AABB clone() {
        try {
            // Cloneable is implemented, so the catch cannot run. Object.clone copies the fields
            // directly.
            return (AABB) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new Error("Unreachable");
        }
    }

    /**
     * Every new box starts empty (all NaN). This runs before subclass field initializers, so a
     * subclass field with an initializer would overwrite the NaN.
     */
    AABB() {
        clear();
    }

    void clear() {
        // NaN bounds mark an empty box, and isValid() then returns false.
        for (int i = 0; i < dims(); i++) {
            min(i, Double.NaN);
            max(i, Double.NaN);
        }
    }

    /**
     * Dimension i is stored at offset + 2i (min) and offset + 2i + 1 (max). Example: a 3D box at
     * offset 6 keeps min Z at 10 and max Z at 11.
     */
    void read(double[] values, int offset) {
        for (int i = 0; i < dims(); i++) {
            min(i, values[offset + i * 2]);
            max(i, values[offset + i * 2 + 1]);
        }
    }

    public void write(double[] values, int offset) {
        for (int i = 0; i < dims(); i++) {
            values[offset + i * 2] = min(i);
            values[offset + i * 2 + 1] = max(i);
        }
    }

    void read(float[] values, int offset) {
        for (int i = 0; i < dims(); i++) {
            min(i, values[offset + i * 2]);
            max(i, values[offset + i * 2 + 1]);
        }
    }

    public void write(float[] values, int offset) {
        for (int i = 0; i < dims(); i++) {
            // Narrowing to float can lose precision when the box is backed by doubles.
            values[offset + i * 2] = (float) min(i);
            values[offset + i * 2 + 1] = (float) max(i);
        }
    }

    void copy(AABB aabb) {
        // A dimension mismatch is caught only when assertions are enabled.
        assert aabb.dims() == dims();
        for (int i = 0; i < dims(); i++) {
            min(i, aabb.min(i));
            max(i, aabb.max(i));
        }
    }

    void copy(AABBArray aabbArray, int index) {
        aabbArray.copyTo(index, this);
    }

    public boolean isValid() {
        for (int i = 0; i < dims(); i++) {
            // A NaN in any bound makes the box empty.
            if (Double.isNaN(min(i)) || Double.isNaN(max(i)))
                return false;
            if (min(i) > max(i))
                return false;
        }
        return true;
    }

    /**
     * Any NaN makes diff NaN and fails the check, so two empty boxes are never equal here.
     */
    public boolean equals(AABB aabb, double eps) {
        if (aabb == null)
            return false;

        assert aabb.dims() == dims();
        
        final int dims = dims();
        for (int i = 0; i < dims; i++) {
            double diff;
            if ((diff = Math.abs(min(i) - aabb.min(i))) > eps || Double.isNaN(diff))
                return false;
            if ((diff = Math.abs(max(i) - aabb.max(i))) > eps || Double.isNaN(diff))
                return false;
        }
        return true;
    }

    boolean equals(AABBArray aabbArray, int index, double eps) {
        return aabbArray.equals(index, this, eps);
    }

    public boolean equals(AABB aabb) {
        return equals(aabb, EPS);
    }

    boolean equals(AABBArray aabbArray, int index) {
        return aabbArray.equals(index, this);
    }

    @Override
    public boolean equals(Object obj) {
        // Identity check: through this method, an empty box equals itself only because of this
        // line.
        if (obj == this)
            return true;
        if (!(obj instanceof AABB))
            return false;
        final AABB aabb = (AABB) obj;
        // A different dimension count returns false here instead of reaching the assert in
        // equals(AABB, double).
        if (aabb.dims() != dims())
            return false;
        return equals(aabb, EPS);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        final int dims = dims();
        for (int i = 0; i < dims; i++) {
            // doubleToLongBits gives every NaN the same bits, so empty boxes with the same dims
            // hash alike. The XOR below folds 64 bits into an int.
            final long min = Double.doubleToLongBits(min(i));
            final long max = Double.doubleToLongBits(max(i));

            hash = 83 * hash + (int) (min ^ (min >>> 32));
            hash = 83 * hash + (int) (max ^ (max >>> 32));
        }
        return hash;
    }

    /**
     * Returns the volume of this AABB.
     */
    public double volume() {
        // An empty or inverted box has volume 0 rather than NaN or a negative value.
        if (!isValid())
            return 0;
        double volume = 1;
        for (int i = 0; i < dims(); i++)
            volume *= max(i) - min(i);
        return volume;
    }

    double margin() {
        double margin = 0;
        for (int i = 0; i < dims(); i++)
            margin += max(i) - min(i);
        return margin;
    }

    double center(int dim) {
        return (max(dim) + min(dim)) / 2;
    }

    void enlarge(AABB aabb) {
        assert aabb.dims() == dims();

        // An empty box takes the argument's bounds. Otherwise each dimension is widened.
        if (!isValid())
            copy(aabb);
        else {
            for (int i = 0; i < dims(); i++) {
                // When the argument's bound is NaN, the min and max helpers return the current
                // bound, so an empty argument changes nothing.
                min(i, min(aabb.min(i), min(i)));
                max(i, max(aabb.max(i), max(i)));
            }
        }
    }

    void intersect(AABB aabb) {
        assert aabb.dims() == dims();

        // Intersecting an empty box leaves it empty.
        if (!isValid())
            return;
        for (int i = 0; i < dims(); i++) {
            double min = max(aabb.min(i), min(i));
            double max = min(aabb.max(i), max(i));

            // Disjoint in any dimension empties the whole box, including dimensions already
            // written. Boxes that only touch give a zero-width result.
            if (min > max) {
                clear();
                return;
            }

            min(i, min);
            max(i, max);
        }
    }

    void enlarge(AABBArray aabbArray, int index) {
        aabbArray.enlargeTo(index, this);
    }

    /**
     * Volume of the union, without changing either box. Example: [0,1]x[0,1] with [2,3]x[0,1]
     * gives 3 * 1 = 3.
     */
    double volumeAfterEnlarge(AABB aabb) {
        assert aabb.dims() == dims();

        double volume = 1;
        for (int i = 0; i < dims(); i++)
            volume *= max(aabb.max(i), max(i)) - min(aabb.min(i), min(i));
        return volume;
    }

    double volumeAfterEnlarge(AABBArray aabbArray, int index) {
        return aabbArray.volumeAfterEnlarge(index, this);
    }

    /**
     * Determines whether this AABB contains the given <tt>aabb</tt> (i.e. the given <tt>aabb</tt> is smaller then this AABB or equal).
     * @param aabb the AABB to check whether it is contained in this one
     * @return <tt>true</tt> if this AABB contains the given <tt>aabb</tt>, or <tt>false</tt> otherwise.
     */
    public boolean contains(AABB aabb) {
        assert aabb.dims() == dims();
        // Bounds are inclusive, so equal boxes contain each other. NaN bounds fail in(), so no box
        // contains an empty one.
        for (int i = 0; i < dims(); i++)
            if (!in(aabb.min(i), min(i), max(i)) || !in(aabb.max(i), min(i), max(i)))
                return false;
        return true;
    }

    boolean containsWithSlack(AABB aabb, double slack) {
        assert aabb.dims() == dims();
        for (int i = 0; i < dims(); i++) {
            // The slack is scaled by the argument's own extent. Example: slack 0.1 and extent 4
            // widen this box by 0.4 on each side.
            double err = slack * (aabb.max(i) - aabb.min(i));
            if (!in(aabb.min(i), min(i) - err, max(i) + err) || !in(aabb.max(i), min(i) - err, max(i) + err))
                return false;
        }
        return true;
    }

    boolean contains(AABBArray aabbArray, int index) {
        return aabbArray.contained(index, this);
    }

    /**
     * Determines whether this AABB intersects (overlaps) the given <tt>aabb</tt>.
     * @param aabb the AABB to check
     * @return <tt>true</tt> if this AABB intersects (overlaps) the given <tt>aabb</tt>, or <tt>false</tt> otherwise.
     */
    public boolean intersects(AABB aabb) {
        assert aabb.dims() == dims();
        // Boxes that only touch count as intersecting, because isOverlap uses strict comparisons.
        for (int d = 0; d < dims(); d++)
            if (!isOverlap(aabb.min(d), aabb.max(d), min(d), max(d)))
                return false;

        return true;
    }

    boolean intersects(AABBArray aabbArray, int index) {
        return aabbArray.intersects(index, this);
    }

    /**
     * Product of the overlap lengths in each dimension, so disjointness in any dimension gives 0.
     */
    public double overlap(AABB aabb) {
        assert aabb.dims() == dims();
        double overlap = 1;
        for (int d = 0; d < dims(); d++)
            overlap *= overlap(aabb.min(d), aabb.max(d), min(d), max(d));
        return overlap;
    }

    double overlap(AABBArray aabbArray, int index) {
        return aabbArray.overlap(index, this);
    }

    /**
     * Computes the squared minimum distance between this AABB and the given <tt>aabb</tt>.
     * @param aabb the AABB to which to compute the distance
     * @return the squared minimum distance between this AABB and the given <tt>aabb</tt>.
     */
    public double distanceSquared(AABB aabb) {
        // Dimensions that overlap add 0. Example: [0,1] and [3,4] in X with Y overlapping give 2 *
        // 2 = 4.
        double distanceSquared = 0;

        for (int d = 0; d < dims(); d++) {
            final double distance = AABB.distance(min(d), max(d), aabb.min(d), aabb.max(d));
            distanceSquared += distance * distance;
        }
        return distanceSquared;
    }

    double distanceSquared(AABBArray aabbArray, int index) {
        return aabbArray.distanceSquared(index, this);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append('(');
        for (int i = 0; i < dims(); i++) {
            sb.append('[');
            sb.append(min(i));
            sb.append(", ");
            sb.append(max(i));
            sb.append(']');
            sb.append('x');
        }
        // Drops the trailing 'x', giving text like ([0.0, 1.0]x[2.0, 3.0]).
        sb.delete(sb.length() - 1, sb.length());
        sb.append(')');
        
        return sb.toString();
    }

    /**
     * Cases in order: b1 inside b2; b1 straddles b2's lower bound; b1 straddles b2's upper bound;
     * b2 inside b1. Example: [0,5] and [3,8] give 5 - 3 = 2.
     */
    static double overlap(double b1_lb, double b1_ub, double b2_lb, double b2_ub) {
        if (in(b1_ub, b2_lb, b2_ub)) {
            if (in(b1_lb, b2_lb, b2_ub))
                return b1_ub - b1_lb;
            return b1_ub - b2_lb;
        } else if (in(b1_lb, b2_lb, b2_ub))
            return b2_ub - b1_lb;
        else if (in(b2_lb, b1_lb, b1_ub) && in(b2_ub, b1_lb, b1_ub))
            return b2_ub - b2_lb;

        return 0;
    }

    static boolean isOverlap(double b1_lb, double b1_ub, double b2_lb, double b2_ub) {
        // Non-short-circuit OR; both comparisons always run. Intervals that share only an endpoint
        // still overlap.
        return !(b1_ub < b2_lb | b2_ub < b1_lb);
    }

    // compute the distance between two one dimensional blocks with bounds [b1_lb,b1_ub] and [b2_lb,b2_ub] respectively
    static double distance(double b1_lb, double b1_ub, double b2_lb, double b2_ub) {
        // The result is never negative, and it is 0 when the intervals overlap.
        double d = 0;

        // b1 is on the right of b2
        d = max(d, b1_lb - b2_ub);
        // b1 is on the left of b2
        d = max(d, b2_lb - b1_ub);
        return d;
    }

    /**
     * Inclusive at both ends. A NaN in any argument returns false.
     */
    static boolean in(double v, double l, double h) {
        return v >= l && v <= h;
    }

    static boolean in(float v, float l, float h) {
        return v >= l && v <= h;
    }

    /**
     * Unlike Math.min, a NaN v1 yields v2. The enlarge steps rely on this to skip empty arguments.
     */
    static double min(double v1, double v2) {
        return v1 <= v2 ? v1 : v2;
    }

    static double max(double v1, double v2) {
        return v1 >= v2 ? v1 : v2;
    }
}
