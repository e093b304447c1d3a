/*
 * Configures and builds the spatial store behind SpaceBase. Fluent setters record the dimensions,
 * node width, precision, compression and the demote and promote volume thresholds. Each override
 * of a DbBuilder setter only narrows its return type to the concrete builder. The DbBuilder hooks
 * overridden here (verify, makeStore, makePerformanceMonitor and makeTree) turn the settings into
 * a node store backed by an RNodeFactory and an RTree that receives this builder. getTreeParams
 * exports the same settings as numbers, and the static Product makes flight-recorder messages copy
 * spatial objects when they record them.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.common.monitoring.FlightRecorderMessage;
import co.paralleluniverse.common.monitoring.FlightRecorderMessageFactory;
import co.paralleluniverse.db.store.memory.FJLockerStore;
import co.paralleluniverse.db.store.memory.Locker;
import co.paralleluniverse.db.store.memory.LockerStore;
import co.paralleluniverse.db.tree.AbstractReferencedObject;
import co.paralleluniverse.db.tree.Data;
import co.paralleluniverse.db.tree.DbBuilder;
import co.paralleluniverse.db.tree.DbStore;
import co.paralleluniverse.db.tree.Node;
import co.paralleluniverse.db.tree.Product;
import co.paralleluniverse.db.tree.Scheduler;
import co.paralleluniverse.db.tree.Tree;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.EnumMap;
import java.util.concurrent.ThreadPoolExecutor;

import jsr166e.ForkJoinPool;

/**
 * Base builder for {@link SpaceBase} instances. Options may only be set before the instance has been built.
 *
 * @param <SpaceBaseBuilder> a hack to make {@link SpaceBaseBuilder} subclasses's methods return types be of their own type, rather than the type of the superclass (this one).
 */
public abstract class AbstractSpaceBaseBuilder<SpaceBaseBuilder extends AbstractSpaceBaseBuilder> extends DbBuilder {
    /**
     * Shared by every builder, built once in the static block at the end of the class and handed
     * to DbBuilder by the constructor.
     */
    private static final Product SPACE_BASE;
    /**
     * Fixed at false, so makeStore always builds a plain RNodeFactory.
     */
    private static final boolean POOL_NODES = false;
    /**
     * Has no default; left at 0 it fails verifyDims when verify runs, so setDimensions must be
     * called before building.
     */
    private int dims;
    private boolean singlePrecision = false;
    private boolean compressed = false;
    /**
     * Put back to 1 every time setNodeWidth is called.
     */
    private int p = 1;
    /**
     * Both thresholds start at 0.98, and their setters store any value without a range check.
     */
    private double volumeThresholdForDemote = 0.98;
    private double volumeThresholdForPromote = 0.98;

    public AbstractSpaceBaseBuilder() {
        super(SPACE_BASE);
    }

    @Override
    public SpaceBaseBuilder setExecutor(ThreadPoolExecutor executor) {
        // This and the similar overrides below only cast DbBuilder's result to the builder's own
        // type so calls keep chaining; the setting itself is stored by DbBuilder.
        return (SpaceBaseBuilder) super.setExecutor(executor);
    }

    @Override
    public SpaceBaseBuilder setExecutor(ForkJoinPool executor) {
        return (SpaceBaseBuilder) super.setExecutor(executor);
    }

    @Override
    public SpaceBaseBuilder setQueueBackpressure(int queueBackpressure) {
        return (SpaceBaseBuilder) super.setQueueBackpressure(queueBackpressure);
    }

    @Override
    public SpaceBaseBuilder setContentionBackpressure(int contentionBackpressure) {
        return (SpaceBaseBuilder) super.setContentionBackpressure(contentionBackpressure);
    }

    @Override
    public SpaceBaseBuilder setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        return (SpaceBaseBuilder) super.setUncaughtExceptionHandler(uncaughtExceptionHandler);
    }

    @Override
    public SpaceBaseBuilder setPessimisticLocking() {
        return (SpaceBaseBuilder) super.setPessimisticLocking();
    }

    @Override
    public SpaceBaseBuilder setOptimisticLocking(int height, int retryLimit) {
        return (SpaceBaseBuilder) super.setOptimisticLocking(height, retryLimit);
    }

    @Override
    public SpaceBaseBuilder setDeferredLocking(boolean deferredLocking) {
        return (SpaceBaseBuilder) super.setDeferredLocking(deferredLocking);
    }

    @Override
    public SpaceBaseBuilder setWideLocks(boolean value) {
        return (SpaceBaseBuilder) super.setWideLocks(value);
    }

    @Override
    public SpaceBaseBuilder setPropagateDuringDescend(boolean propagateDuringDescend) {
        return (SpaceBaseBuilder) super.setPropagateDuringDescend(propagateDuringDescend);
    }

    @Override
    public SpaceBaseBuilder setClimb(boolean climb) {
        return (SpaceBaseBuilder) super.setClimb(climb);
    }

    @Override
    public SpaceBaseBuilder setMonitoringType(MonitorType type) {
        return (SpaceBaseBuilder) super.setMonitoringType(type);
    }

    public SpaceBaseBuilder setDimensions(int dims) {
        // The built check runs before the range check, and both run before the assignment, so a
        // rejected value leaves dims unchanged.
        verifyNotBuilt();
        verifyDims(dims);
        this.dims = dims;
        return self();
    }

    @Override
    public SpaceBaseBuilder setNodeWidth(int value) {
        super.setNodeWidth(value);
        // Changing the node width resets p, so set_p must be called after setNodeWidth for its
        // value to survive.
        p = 1;
        return self();
    }

    @Override
    public SpaceBaseBuilder set_M(int value) {
        return (SpaceBaseBuilder) super.set_M(value);
    }

    @Override
    public SpaceBaseBuilder set_m(int value) {
        return (SpaceBaseBuilder) super.set_m(value);
    }

    /**
     * Package-private and unchecked: any int is stored, as long as the builder is not yet built.
     */
    SpaceBaseBuilder set_p(int value) {
        verifyNotBuilt();
        p = value;
        return self();
    }

    /**
     * Sets the volume threshold used when deciding whether a child may be demoted.
     *
     * @param volumeThresholdForDemote the threshold.
     * @return {@code this}
     */
    public SpaceBaseBuilder setVolumeThresholdForDemote(double volumeThresholdForDemote) {
        verifyNotBuilt();
        this.volumeThresholdForDemote = volumeThresholdForDemote;
        return self();
    }

    /**
     * Sets the volume threshold used when deciding whether a child may be promoted.
     *
     * @param volumeThresholdForPromote the threshold.
     * @return {@code this}
     */
    public SpaceBaseBuilder setVolumeThresholdForPromote(double volumeThresholdForPromote) {
        verifyNotBuilt();
        this.volumeThresholdForPromote = volumeThresholdForPromote;
        return self();
    }

    public SpaceBaseBuilder setCompressed(boolean compressed) {
        verifyNotBuilt();
        this.compressed = compressed;
        return self();
    }

    public SpaceBaseBuilder setSinglePrecision(boolean singlePrecision) {
        verifyNotBuilt();
        this.singlePrecision = singlePrecision;
        return self();
    }

    /**
     * Lets setters written in this class return the subclass type; each concrete builder returns
     * itself.
     */
    protected abstract SpaceBaseBuilder self();

    /**
     * Rechecks both fields at build time, which catches a dims never set (still 0) as well as a
     * node width outside 5 to 32.
     */
    @Override
    protected void verify() {
        verifyDims(dims);
        verifyNodeWidth(getNodeWidth());
    }

    /**
     * Only 2 and 3 pass, the same two cases ArrayRNode.createBounds can build; for example 4
     * throws IllegalArgumentException here.
     */
    private void verifyDims(int dims) {
        if (dims < 2 || dims > 3)
            throw new IllegalArgumentException("Dims must be 2 or 3, but got " + dims);
    }

    /**
     * Rejects widths below 5 or above 32 with IllegalStateException; 32 is the bit count of the
     * int mask ArrayRNode uses to mark data children, and it keeps the byte child count in range.
     */
    @Override
    protected void verifyNodeWidth(int nodeWidth) {
        if (nodeWidth < 5 || nodeWidth > 32)
            throw new IllegalStateException("nodeWidth must be between 5 and 32, but got " + nodeWidth);
    }

    /**
     * JMX and METRICS get their own monitors; any other value, including null, gets the no-op
     * NoSpatialPerformanceMonitor.
     */
    @Override
    protected SpatialPerformanceMonitor makePerformanceMonitor(String name) {
        if (getMonitoringType() == MonitorType.JMX)
            return new JMXSpatialPerformanceMonitor(name);
        else if (getMonitoringType() == MonitorType.METRICS)
            return new MetricsSpatialPerformanceMonitor(name);
        else
            return new NoSpatialPerformanceMonitor();
    }

    @Override
    public SpatialPerformanceMonitor getPerfMonitor() {
        return (SpatialPerformanceMonitor) super.getPerfMonitor();
    }

    @Override
    protected DbStore<?, ?> makeStore(String name) {
        final int M = getNodeWidth();
        // The factory's last argument is the double-precision flag, hence the negation of
        // singlePrecision; M, the node width, sizes every node.
        final RNodeFactory nodeFactory = POOL_NODES ? new PooledRNodeFactory(dims, M, compressed, !singlePrecision) : new RNodeFactory(dims, M, compressed, !singlePrecision);

        // A parallel builder gets an FJLockerStore, otherwise a LockerStore; both anonymous
        // subclasses carry the same four overrides, so a change to one must be mirrored in the
        // other.
        final LockerStore store = isParallel()
                ? new FJLockerStore(this) {
            @Override
            public <T> Node<Locker<AbstractReferencedObject>, T> allocateNode() {
                return nodeFactory.createRNode();
            }

            @Override
            public <T> Data<Locker<AbstractReferencedObject>, T> allocateData(T obj) {
                return new RData<Locker<AbstractReferencedObject>, T>(obj);
            }

            // After the superclass removal, internal nodes are handed back to the factory for
            // recycling; data objects are not recycled.
            @Override
            protected void remove(Locker<AbstractReferencedObject> ref, AbstractReferencedObject<Locker<AbstractReferencedObject>> obj) {
                super.remove(ref, obj);
                if (obj instanceof RNode)
                    nodeFactory.recycleNode((RNode) obj);
            }

            // Every object reaching here must implement AABounded or the cast throws
            // ClassCastException; its bounds are cleared only after the reference is nulled.
            @Override
            protected <R> void nullifyRef(AbstractReferencedObject<R> obj) {
                super.nullifyRef(obj);
                ((AABounded) obj).getAABB().clear();
            }
        }
                : new LockerStore(this) {
                    @Override
                    public <T> Node<Locker<AbstractReferencedObject>, T> allocateNode() {
                        return nodeFactory.createRNode();
                    }

                    @Override
                    public <T> Data<Locker<AbstractReferencedObject>, T> allocateData(T obj) {
                        return new RData<Locker<AbstractReferencedObject>, T>(obj);
                    }

                    @Override
                    protected void remove(Locker<AbstractReferencedObject> ref, AbstractReferencedObject<Locker<AbstractReferencedObject>> obj) {
                        super.remove(ref, obj);
                        if (obj instanceof RNode)
                            nodeFactory.recycleNode((RNode) obj);
                    }

                    @Override
                    protected <R> void nullifyRef(AbstractReferencedObject<R> obj) {
                        super.nullifyRef(obj);
                        ((AABounded) obj).getAABB().clear();
                    }
                };
        store.setName(name);
        return store;
    }

    @Override
    protected <R, T> Tree<R, T> makeTree(String name, Scheduler<R> scheduler) {
        // RTree's type arguments are in the order <T, R>, swapped from this method's <R, T>; the
        // builder itself is passed along with the scheduler's store.
        return new RTree<T, R>(name, scheduler.getStore(), scheduler, this);
    }

    public int getDimensions() {
        return dims;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public boolean isSinglePrecision() {
        return singlePrecision;
    }

    public double getVolumeThresholdForDemote() {
        return volumeThresholdForDemote;
    }

    public double getVolumeThresholdForPromote() {
        return volumeThresholdForPromote;
    }

    int get_p() {
        return p;
    }

    /**
     * Booleans are encoded as 1 or 0, and DOUBLE is the inverse of singlePrecision, so
     * singlePrecision=true gives DOUBLE=0.
     */
    EnumMap<TreeParams, Number> getTreeParams() {
        final EnumMap<TreeParams, Number> params = new EnumMap<>(TreeParams.class);
        params.put(TreeParams.DIMENSIONS, dims);
        params.put(TreeParams.M, getNodeWidth());
        params.put(TreeParams.m, get_m());
        params.put(TreeParams.p, p);
        params.put(TreeParams.COMPRESSED, compressed ? 1 : 0);
        params.put(TreeParams.DOUBLE, singlePrecision ? 0 : 1);
        params.put(TreeParams.VOLUME_THRESHOLD_FOR_DEMOTE, volumeThresholdForDemote);
        params.put(TreeParams.VOLUME_THRESHOLD_FOR_PROMOTE, volumeThresholdForPromote);
        return params;
    }

    @Override
    public String toString() {
        // Appends this class's fields to the superclass text and closes it with a brace.
        return super.toString() + ", dims=" + dims + ", singlePrecision=" + singlePrecision + ", compressed=" + compressed + ", p=" + p + ", volumeThresholdForDemote=" + volumeThresholdForDemote + ", volumeThresholdForPromote=" + volumeThresholdForPromote + '}';
    }

    static {
        // recordingDouble is overridden for three types: AABB goes through AABB.dup, ArrayRNode
        // through its clone, which builds a new node with copied fields, and TObjectIntHashMap
        // through its copy constructor; any other object goes to the superclass.
        SPACE_BASE = new Product("SpaceBase") {
            @Override
            protected FlightRecorderMessageFactory getFlightRecorderMessageFactory() {
                return new FlightRecorderMessageFactory() {
                    @Override
                    public FlightRecorderMessage makeFlightRecorderMessage(String clazz, String method, String format, Object[] args) {
                        return new FlightRecorderMessage(clazz, method, format, args) {
                            @Override
                            public Object recordingDouble(Object obj) {
                                try {
                                    if (obj instanceof AABB)
                                        return AABB.dup((AABB) obj);
                                    else if (obj instanceof ArrayRNode)
                                        return ((ArrayRNode) obj).clone();
                                    else if (obj instanceof TObjectIntHashMap)
                                        return new TObjectIntHashMap((TObjectIntHashMap) obj);
                                    else
                                        return super.recordingDouble(obj);
                                } catch (CloneNotSupportedException e) {
                                    // ArrayRNode.clone declares CloneNotSupportedException, but
                                    // its body never throws it, so the checked exception is turned
                                    // into an AssertionError.
                                    throw new AssertionError(e);
                                }
                            }
                        };
                    }
                };
            }
        };

    }
}
