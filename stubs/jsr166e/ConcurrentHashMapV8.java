// Replacement for the outside library class jsr166e.ConcurrentHashMapV8: hands on to java.util.concurrent.ConcurrentHashMap.
package jsr166e;

import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentHashMapV8<K, V> extends ConcurrentHashMap<K, V> {
    public ConcurrentHashMapV8() {
        super();
    }
}
