/*
 * Provides a collection that threads append to without shared locking by giving each thread its
 * own ArrayList, kept in a concurrent map keyed by thread id. add and addAll write only to the
 * calling thread's list, while size, isEmpty and iteration read every list. Those reads are not
 * synchronized with the owning thread's writes, so counts and contents are only reliable once
 * writers have stopped. Every removal, clear and membership method throws
 * UnsupportedOperationException, so the bag can only grow.
 */
package co.paralleluniverse.db.tree;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentMap;

import jsr166e.ConcurrentHashMapV8;

/**
 * An unordered {@link Collection} where threads can (almost) freely append elements.
 * Removal and containment testing are not supported.
 * 
 */
public class ThreadedBag<E> extends AbstractCollection<E> {
    /**
     * Keyed by Thread.getId(); the JVM may reuse the id of a finished thread, in which case the
     * new thread appends to the old list.
     */
    private final ConcurrentMap<Long, Collection<E>> colls = new ConcurrentHashMapV8();

    @Override
    public int size() {
        int size = 0;
        // Sums the per-thread list sizes; an int total can overflow with very large lists.
        for (Collection<E> coll : colls.values())
            size += coll.size();
        return size;
    }

    @Override
    public boolean isEmpty() {
        for (Collection<E> coll : colls.values()) {
            if (!coll.isEmpty())
                return false;
        }
        return true;
    }

    @Override
    public boolean add(E e) {
        return getCollection().add(e);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        // The whole batch goes into the calling thread's single list.
        return getCollection().addAll(c);
    }

    @Override
    public Iterator<E> iterator() {
        return new Iterator<E>() {
            // Walks the map's values in map order, so elements come grouped by thread, with no
            // overall insertion order.
            private Iterator<Collection<E>> ci = colls.values().iterator();
            private Iterator<E> i = null;

            @Override
            public boolean hasNext() {
                setIterator();
                if (i == null)
                    return false;
                return i.hasNext();
            }

            @Override
            public E next() {
                setIterator();
                if (i == null)
                    throw new NoSuchElementException();
                return i.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }

            // Example: with lists [] and [a], the first hasNext skips the empty list, moves to [a]
            // and returns true.
            private void setIterator() {
                // skip over empty per-thread collections
                while ((i == null || !i.hasNext()) && ci.hasNext())
                    i = ci.next().iterator();
            }
        };
    }

    /**
     * On a thread's first add, a new list is created and installed with putIfAbsent; if an entry
     * for this id got there first, that entry is used instead, so a thread never splits its
     * elements over two lists.
     */
    private Collection<E> getCollection() {
        long tid = Thread.currentThread().getId();
        Collection<E> coll = colls.get(tid);
        if (coll == null) {
            coll = new ArrayList<E>();
            final Collection<E> existing = colls.putIfAbsent(tid, coll);
            if (existing != null)
                coll = existing;
        }
        return coll;
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean contains(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }
}
