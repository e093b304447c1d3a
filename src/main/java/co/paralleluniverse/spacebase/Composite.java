/*
 * Bundles several tree operations into one so they can travel down the spatial tree together and
 * split only where their regions diverge. The constructor flattens nested Composites, sorting each
 * member into a bounded array (operations with a non-null AABB) or an unbounded one, and unions
 * all bounds into one box. During run, the unbounded members execute at every node visited. While
 * a single non-data child holds the whole box without overlap, the composite is rescheduled on
 * that child; otherwise each bounded member runs on the current node separately. init, run on data
 * and done pass the call on to every member.
 */
package co.paralleluniverse.spacebase;

import co.paralleluniverse.db.tree.LockMode;
import co.paralleluniverse.db.tree.Scheduler.CompositeOperation;
import co.paralleluniverse.db.tree.Scheduler.Operation;
import co.paralleluniverse.db.tree.Scheduler.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * An operation that is composed of several other operations.
 *
 *
 * @param <R> The references returned to the user
 * @param <T> Additional data to store in the tree, possibly about the object referenced by R
 */
class Composite<R,T> extends SpatialOperation<R,T> implements CompositeOperation {
    /**
     * Bounded members. The array is always completely filled, because duplicates are only asserted
     * against, not skipped.
     */
    private final Operation<R, T>[] ops;
    /**
     * Unbounded members, deduplicated by identity, so the array can end in nulls; every loop over
     * it stops at the first null.
     */
    private final Operation<R, T>[] unboundedOps;
    /**
     * When true, the exclusive lock is finalized before the bounded members split up.
     */
    private final boolean serialized;
    /**
     * Union of all bounded members' boxes, or null when there are none.
     */
    private final AABB aabb;
    
    Composite(boolean serialized, Collection<? extends Operation<R,T>> ops) {
        // The first pass only counts, so that both arrays can be sized exactly before the second
        // pass fills them.
        int numBounded = 0;
        int numUnbounded = 0;
        int dims = 0;
        for (Operation<R,T> op : ops) {
            // A nested Composite contributes its members rather than itself, so nesting never
            // deepens.
            if (op instanceof Composite) {
                Composite<R,T> cop = (Composite<R,T>) op;
                if (cop.ops != null) {
                    if (dims == 0 && cop.ops.length > 0)
                        dims = ((AABounded)cop.ops[0]).getAABB().dims();
                    numBounded += cop.ops.length;
                }
                numUnbounded += (cop.unboundedOps != null ? cop.unboundedOps.length : 0);
            } else {
                // An AABounded operation whose box is null is treated as unbounded.
                if (op instanceof AABounded && ((AABounded)op).getAABB() != null) {
                    if (dims == 0)
                        dims = ((AABounded)op).getAABB().dims();
                    numBounded++;
                } else {
                    numUnbounded++;
                }
            }
        }
        
        this.ops = new Operation[numBounded];
        this.unboundedOps = new Operation[numUnbounded];
        
        // The dimension count comes from the first bounded member found; the others are assumed to
        // match it.
        if (numBounded > 0)
            aabb = AABB.create(dims);
        else
            aabb = null;

        int ib = 0;
        int iub = 0;
        for (Operation<R,T> op : ops) {            
            // For a nested Composite this is its own union box, so the enlargement covers all of
            // its bounded members at once.
            final AABB opBound = (op instanceof AABounded ? ((AABounded)op).getAABB() : null);
            
            if (opBound != null)
                aabb.enlarge(opBound);
            
            if (op instanceof Composite) {
                final Composite<R,T> cop = (Composite<R,T>) op;
                // Serialization is inherited if any nested Composite asked for it.
                serialized |= cop.serialized;
                if (cop.ops != null) {
                    for (Operation o : cop.ops) {
                        assert !isContained(this.ops, o);
                        
                        this.ops[ib++] = o;
                    }
                }
                if (cop.unboundedOps != null) {
                    for (Operation o : cop.unboundedOps) {
                        if (o == null)
                            break;
                        // Example: members U and a Composite holding [U] give a count of 2 but
                        // store [U, null].
                        if (!isContained(unboundedOps, o)) {
                            unboundedOps[iub++] = o;
                        }
                    }
                }
            } else {
                if (opBound != null) {
                    assert !isContained(this.ops, op);
                    
                    this.ops[ib++] = op;
                } else {
                    if (!isContained(unboundedOps, op)) {
                        unboundedOps[iub++] = op;
                    }
                }
            }
        }
        assert ib == numBounded;
        // Fewer unbounded slots may be used than counted, because duplicates were skipped.
        assert iub <= numUnbounded;
        this.serialized = serialized;
    }

    Composite(boolean serialized, Operation<R,T>... ops) {
        this(serialized, Arrays.asList(ops));
    }

    Composite(Collection<? extends Operation<R,T>> ops) {
        this(false, ops);
    }

    Composite(Operation<R,T>... ops) {
        this(false, Arrays.asList(ops));
    }

    @Override
    public AABB getAABB() {
        return aabb;
    }

    List<Operation<R,T>> getOps() {
        final List<Operation<R, T>> allOps = new ArrayList<>();
        if (ops != null)
            allOps.addAll(Arrays.asList(ops));
        if (unboundedOps != null)
            allOps.addAll(Arrays.asList(unboundedOps));
        return allOps;
    }

    @Override
    public boolean init(Task<R> task) {
        task.record(1, "Composite", "init", "initializing ops");
        if (ops != null) {
            for (Operation<R, T> op : ops) {
                task.record(1, "Composite", "init", "initializing op: %s", op);
                op.init(task);
            }
        }
        if (unboundedOps != null) {
            for (Operation<R, T> op : unboundedOps) {
                if (op == null)
                    break;
                task.record(1, "Composite", "init", "initializing op: %s", op);
                op.init(task);
            }
        }

        return true;
    }

    @Override
    public void run(Task<R> task, RNode<R, T> node) {
        if (unboundedOps != null) {
            task.record(1, "Composite", "run", "running unbounded ops");
            for (Operation<R, T> op : unboundedOps) {
                if (op == null)
                    break;
                task.record(1, "Composite", "run", "running unbounded op: %s", op);
                op.run(task, node);
            }
        }
        
        if (aabb != null) {
            // The whole batch can descend together only while one child contains the box without
            // overlapping siblings.
            int child = findSingleContainerWithNoOverlaps(task, node, aabb);
            // A data child ends the descent, so in that case the members run here instead of being
            // rescheduled.
            if (child >= 0 && !node.isData(task, child)) {
                task.record(1, "Composite", "run", "single container - %s. continuing", node.getChild(task, child));
                // The same composite is rescheduled on the child, so the unbounded members will
                // run again at that level.
                cont(task, node, child, LockMode.P);
            } else {
                task.record(1, "Composite", "run", "no single child or child is data - bifurcating at %s, level %s (node %s)", node.getRef(), node.getLevel(), node);
                if (serialized) {
                    // The lock is finalized before the bounded members fan out from this node.
                    task.finalizeLock(LockMode.X);
                }
                task.record(1, "Composite", "run", "running bounded ops");
                for (Operation<R, T> op : ops) {
                    task.record(1, "Composite", "run", "running bounded op: %s", op);
                    op.run(task, node);
                }
            }
        }
    }

    @Override
    public void run(Task<R> task, RData<R, T> data) {
        // At a data entry there is no descent decision; every member simply runs on it.
        if (unboundedOps != null) {
            for (Operation<R, T> op : unboundedOps) {
                if (op == null)
                    break;
                op.run(task, data);
            }
        }
        if (ops != null) {
            for (Operation<R, T> op : ops)
                op.run(task, data);
        }
    }
    
    /**
     * Queues this composite for the given child of node, using the given lock mode.
     */
    private void cont(Task<R> task, RNode<R, T> node, int child, LockMode lockMode) {
        task.schedule(node, child, lockMode, this);
    }

    /**
     * Package-private and non-final, so subclasses can change how the single containing child is
     * found.
     */
    int findSingleContainerWithNoOverlaps(Task<R> task, RNode<R, T> node, AABB aabb) {
        return node.findSingleContainerWithNoOverlaps(task, aabb);
    }
    
    /**
     * Compares by identity and stops at the first null, which relies on the arrays being filled
     * from the front.
     */
    private boolean isContained(Operation<R,T>[] array, Operation<R,T> op) {
        for (Operation<R,T> o : array) {
            if (o == null)
                return false;
            if (o == op)
                return true;
        }
        return false;
    }

    @Override
    public void done(Task<R> task) {
        // The ops array is always non-null, so this guard never skips it.
        if (ops != null) {
            for (Operation<R, T> op : ops) {
                op.done(task);
            }
        }
        if (unboundedOps != null) {
            for (Operation<R, T> op : unboundedOps) {
                if (op == null)
                    break;
                op.done(task);
            }
        }
    }

    @Override
    public String toString() {
        return "Composite" + '@' + Integer.toHexString(System.identityHashCode(this))
                + " {" + "aabb: " + getAABB() + " ops: " + Arrays.toString(ops)
                + " unboundedOps: " + Arrays.toString(unboundedOps)
                + " serialized: " + serialized + '}';
    }
}
