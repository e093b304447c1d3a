// Replacement for the outside library class co.paralleluniverse.common.util.ConcurrentSet: a Set view over a concurrent map.
package co.paralleluniverse.common.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ConcurrentSet<E> extends AbstractSet<E> {
    private final Map<E, Object> map;

    @SuppressWarnings("unchecked")
    public ConcurrentSet(Map<E, ?> map) {
        this.map = (Map<E, Object>) map;
    }

    public static <E> Set<E> make(Map<E, ?> map) {
        return new ConcurrentSet<E>(map);
    }

    @Override
    public boolean add(E e) {
        return map.put(e, Boolean.TRUE) == null;
    }

    @Override
    public boolean remove(Object o) {
        return map.remove(o) != null;
    }

    @Override
    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public Iterator<E> iterator() {
        return map.keySet().iterator();
    }
}
