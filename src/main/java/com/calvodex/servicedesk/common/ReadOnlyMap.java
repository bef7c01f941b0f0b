/*
 * Wraps a copy of a map, so later changes to the source are not seen, and keeps the source's
 * iteration order.
 */
package com.calvodex.servicedesk.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An unmodifiable copy of a map, safe to keep in a cache and hand to many readers.
 */
public class ReadOnlyMap<K, V> extends java.util.AbstractMap<K, V> {

    private final Map<K, V> data;

    public ReadOnlyMap(Map<? extends K, ? extends V> map) {
        // AbstractMap's put throws UnsupportedOperationException, and the wrapped map rejects
        // removal through entrySet.
        this.data = Collections.unmodifiableMap(new LinkedHashMap<K, V>(map));
    }

    @Override
    public V get(Object key) {
        return data.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return data.containsKey(key);
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return data.entrySet();
    }
}
