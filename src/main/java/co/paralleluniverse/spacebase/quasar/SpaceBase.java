package co.paralleluniverse.spacebase.quasar;

import co.paralleluniverse.db.quasar.DBase;
import co.paralleluniverse.db.quasar.Sync;
import co.paralleluniverse.fibers.SuspendExecution;
import co.paralleluniverse.spacebase.AABB;
import co.paralleluniverse.spacebase.BoundedSpatialQuery;
import co.paralleluniverse.spacebase.ElementAndBounds;
import co.paralleluniverse.spacebase.SpatialJoinQuery;
import co.paralleluniverse.spacebase.SpatialJoinVisitor;
import co.paralleluniverse.spacebase.SpatialModifyingVisitor;
import co.paralleluniverse.spacebase.SpatialQuery;
import co.paralleluniverse.spacebase.SpatialToken;
import co.paralleluniverse.spacebase.SpatialVisitor;

import java.util.Collection;

/**
 * Interface for a SpaceBase data structure, which can store elements together with an {@link AABB}.
 *
 * @param <T> The element type to be stored in the data structure.
 */
public interface SpaceBase<T> extends DBase<T> {
    /**
     * Returns this space base's name.
     *
     * @return this space base's name.
     */
    @Override
    public String getName();

    /**
     * Set a flag denoting whether the operations on this {@code SpaceBase} may be executed asynchronously.
     * If false, all operations will execute within the current strand (fiber) itself.
     *
     * @param value true if the current strand's {@code SpaceBase} operations may be executed asynchronously.
     */
    @Override
    public void setCurrentStrandAsynchronous(boolean value);

    /**
     * Returns true if the current strand's {@code SpaceBase} operations may be executed asynchronously.
     *
     * @return true if the current strand's {@code SpaceBase} operations may be executed asynchronously.
     */
    @Override
    public boolean isCurrentStrandAsynchronous();

    /**
     * Blocks until all operations that were called (from the current strand only) complete.
     *
     * @throws InterruptedException
     * @throws SuspendExecution
     */
    @Override
    public void joinAllPendingOperations() throws InterruptedException, SuspendExecution;

    /**
     * Returns the number of elements in the space base.
     *
     * @throws SuspendExecution
     */
    public int size() throws SuspendExecution;

    /**
     * Returns true if the {@link SpaceBase} contains an element associated with a particular {@link SpatialToken}.
     *
     * @param token
     * @return {@code true} if the {@link SpaceBase} contains an element associated with that {@link SpatialToken}
     */
    public boolean contains(SpatialToken token);

    /**
     * Returns a the element and {@link AABB} associated with a particular {@link SpatialToken}.
     *
     * @param token
     * @return the element and {@link AABB} or {@code null} if no element is associated with the {@link SpatialToken}.
     */
    public ElementAndBounds<T> getElement(SpatialToken token);

    /**
     * Inserts an object into the space base.
     *
     * @param mbr  The coordinates of the object's MBR.
     * @param elem The object to be inserted.
     * @return a {@link SpatialToken} representing the object.
     * @throws SuspendExecution
     */
    public SpatialToken insert(T elem, AABB mbr) throws SuspendExecution;

    /**
     * Changes the {@link AABB} associated with an element.
     *
     * @param token   The {@link SpatialToken} representing the object to be updated.
     * @param newAABB The new object's MBR.
     * @return A {@link Sync} representing the update operation.
     * @throws SuspendExecution
     */
    public Sync update(SpatialToken token, AABB newAABB) throws SuspendExecution;

    /**
     * Removes an element from the {@link SpaceBase}.
     *
     * @param token The {@link SpatialToken} representing the element to be deleted..
     * @return A {@link Sync} representing the delete operation.
     * @throws SuspendExecution
     */
    public Sync delete(SpatialToken token) throws SuspendExecution;

    /**
     * Finds the {@link SpatialToken} that was given when the element was inserted.
     * This method is most often called to find the token of an element inserted by another (possibly remote) node.
     *
     * @param mbr  The coordinates of the object's MBR.
     * @param elem The object whose token is to be found.
     * @return the object's {@link SpatialToken}.
     */
    public SpatialToken find(T elem, AABB mbr);

    /**
     * Prepares an element for update. An explicit call to {@link ElementUpdater1#close()} is required for the update to take place.
     *
     * @param token The {@link SpatialToken} representing the object whose data are to be updated.
     * @return an {@link ElementUpdater1} object, which can be used to either update or delete the element.
     * @throws InterruptedException
     * @throws SuspendExecution
     */
    public ElementUpdater1<T> update(SpatialToken token) throws InterruptedException, SuspendExecution;

    /**
     * Queries all elements that match a given condition and provides references to them in two sets: one set is for read-only elements,
     * and the other for elements to be updated.
     * <p/>
     * The returned object can be used to update any elements in the set for update. Calling {@link TransactionCloseable#close()} on the
     * result will apply all the updates. If an exception is thrown before the updates are applied, the transaction rolls back.
     *
     * @param query The {@link SpatialQuery} defining the criteria for the search.
     * @return a {@link ResultSet} with the results.
     * @throws InterruptedException
     * @throws SuspendExecution
     */
    public ResultSet<T> query(SpatialQuery<? super T> query) throws InterruptedException, SuspendExecution;

    /**
     * Queries all elements that match a given condition and provides references to them in two sets: one set is for read-only elements,
     * and the other for elements to be updated.
     * <p/>
     * The elements in the first collections may further be filtered by the <code>queryForUpdate</code> query.
     * <p/>
     * The returned object can be used to update any elements in the set for update. Calling {@link TransactionCloseable#close()} on the
     * result will apply all the updates. If an exception is thrown before the updates are applied, the transaction rolls back.
     *
     * @param queryForRead   The {@link SpatialQuery} defining the criteria for the search of the elements returned in the result set.
     * @param queryForUpdate The {@link SpatialQuery} defining the criteria for the search of the elements that will be updated.
     * @param atomic         true to establish a lock that will prevent any insertions in the query MBR while this operation is in effect.
     * @return a {@link ResultSet} with the results.
     * @throws InterruptedException
     * @throws SuspendExecution
     */
    public ResultSet<T> queryForUpdate(SpatialQuery<? super T> queryForRead, SpatialQuery<? super T> queryForUpdate, boolean atomic) throws InterruptedException, SuspendExecution;

    /**
     * Performs a bounded transaction: prevents any other operations within the bounds of the query while the transaction is in effect.
     * <p/>
     * The returned object can be used to insert or update the {@link BoundedSpatialQuery}.
     * Calling {@link TransactionCloseable#close()} on the
     * result will apply all the updates. If an exception is thrown before the updates are applied, the transaction rolls back.
     *
     * @param query The bounded query. The transaction may include all changes that intersect the query MBR.
     * @return a {@link ResultSet} with the results.
     * @throws InterruptedException
     * @throws SuspendExecution
     */
    public ResultSet<T> transaction(BoundedSpatialQuery<? super T> query) throws InterruptedException, SuspendExecution;

    /**
     * Performs a global transaction: prevents any other operations, until this one is closed.
     * <p/>
     * The returned object can be used to insert or update anything inside the database.
     * Calling {@link TransactionCloseable#close()} on the
     * result will apply all the updates. If an exception is thrown before the updates are applied, the transaction rolls back.
     *
     * @return a {@link StoreUpdater1} for the transaction.
     * @throws InterruptedException
     * @throws SuspendExecution
     */
    public StoreUpdater1<T> transaction() throws InterruptedException, SuspendExecution;

    //// CALLBACKS //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Queries the database. The {@link SpatialVisitor} callback is called for each matching element.
     *
     * @param query   The {@link SpatialQuery} defining the criteria for the search.
     * @param visitor A {@link SpatialVisitor} callback, which is called for each element that matches the search criteria.
     * @return A {@link Sync} representing the query operation.
     * @throws SuspendExecution
     */
    public Sync query(SpatialQuery<? super T> query, SpatialVisitor<? super T> visitor) throws SuspendExecution;

    /**
     * Queries the database. The <code>visitor</code>'s callback method is called for each matching element.
     * To update or delete an element, call {@link ElementUpdater#update(co.paralleluniverse.spacebase.AABB) update} or {@link ElementUpdater#delete delete} instead of read it in the visitor.
     *
     * @param query   The {@link SpatialQuery} defining the criteria for the search.
     * @param atomic  true to establish a lock that will prevent any insertions in the query MBR while this operation is in effect.
     * @param visitor A {@link SpatialModifyingVisitor} callback, which is called for each element that matches the search criteria.
     * @return A {@link Sync} representing the query operation.
     * @throws SuspendExecution
     */
    public Sync queryForUpdate(SpatialQuery<? super T> query, boolean atomic, SpatialModifyingVisitor<? super T> visitor) throws SuspendExecution;

    /**
     * Same as the overload above, but without the atomic flag.
     */
    public Sync queryForUpdate(SpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor) throws SuspendExecution;

    /**
     * Performs a bounded transaction: prevents any other operations within the bounds of the query while the transaction is in effect.
     *
     * @param query   The query to be executed during this transaction. The transaction may include all changes that intersect the query MBR.
     * @param visitor A {@link SpatialModifyingVisitor} callback.
     * @return A {@link Sync} representing the transaction.
     */
    public Sync transaction(BoundedSpatialQuery<? super T> query, SpatialModifyingVisitor<? super T> visitor) throws SuspendExecution;

    /**
     * Performs a join operation on this {@code SpaceBase}.
     *
     * @param query   The query to be used to select rows pairs to be joined.
     * @param visitor A {@link SpatialJoinVisitor} that will be called for each pair.
     * @return A {@link Sync} representing the join operation.
     * @throws SuspendExecution
     */
    public Sync join(SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> visitor) throws SuspendExecution;

    /**
     * Performs a limited join operation on this {@code SpaceBase}.
     *
     * @param region  A pre-selection query to limit the first row of the joined pairs.
     * @param query   The query to be used to select row pairs to be joined.
     * @param visitor A {@link SpatialJoinVisitor} that will be called for each pair.
     * @return A {@link Sync} representing the join operation.
     * @throws SuspendExecution
     */
    public Sync join(SpatialQuery<Object> region, SpatialJoinQuery<? super T, ? super T> query, SpatialJoinVisitor<? super T, ? super T> visitor) throws SuspendExecution;

    /**
     * Performs a join operation between this {@code SpaceBase} and another.
     *
     * @param other   The other {@code SpaceBase} to be joined.
     * @param query   The query to be used to select row pairs to be joined.
     * @param visitor A {@link SpatialJoinVisitor} that will be called for each pair.
     * @return A {@link Sync} representing the join operation.
     * @throws SuspendExecution
     */
    public <T2> Sync join(SpaceBase<T2> other, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> visitor) throws SuspendExecution;

    /**
     * Performs a limited join operation between this {@code SpaceBase} and another.
     *
     * @param other   The other {@code SpaceBase} to be joined.
     * @param region  A pre-selection query to limit the first row of the joined pairs.
     * @param query   The query to be used to select row pairs to be joined.
     * @param visitor A {@link SpatialJoinVisitor} that will be called for each pair.
     * @return A {@link Sync} representing the join operation.
     * @throws SuspendExecution
     */
    public <T2> Sync join(SpaceBase<T2> other, SpatialQuery<Object> region, SpatialJoinQuery<? super T, ? super T2> query, SpatialJoinVisitor<? super T, ? super T2> visitor) throws SuspendExecution;

    /**
     * Creates a collection for use with this {@code SpaceBase}.
     * The type of the collection depends on the actual implementation of the {@code SpaceBase}.
     *
     * @return a new {@link Collection}.
     */
    public Collection<Object> createCollection();
}
