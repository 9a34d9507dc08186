package com.selnevan.ello.ngn.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

/**
 * A map kept in insertion order whose observers are told of each change.
 */
public class NgnObservableHashMap<K, V> extends Observable {

    private final Map<K, V> map = new LinkedHashMap<K, V>();

    public V put(K key, V value) {
        V old;
        synchronized (map) {
            old = map.put(key, value);
        }
        changed();
        return old;
    }

    public V remove(Object key) {
        V old;
        synchronized (map) {
            old = map.remove(key);
        }
        changed();
        return old;
    }

    public V get(Object key) {
        synchronized (map) {
            return map.get(key);
        }
    }

    public boolean containsKey(Object key) {
        synchronized (map) {
            return map.containsKey(key);
        }
    }

    public int size() {
        synchronized (map) {
            return map.size();
        }
    }

    public Collection<V> values() {
        return map.values();
    }

    public Set<Map.Entry<K, V>> entrySet() {
        return map.entrySet();
    }

    /** The value at this position in insertion order, or null. */
    public V getAt(int position) {
        synchronized (map) {
            if (position < 0 || position >= map.size()) {
                return null;
            }
            return new ArrayList<V>(map.values()).get(position);
        }
    }

    /** A copy of the values, in insertion order. */
    public List<V> getList() {
        synchronized (map) {
            return new ArrayList<V>(map.values());
        }
    }

    /** The keys, as a live view: clearing it removes every entry. */
    public Set<K> getMemberList() {
        return map.keySet();
    }

    private void changed() {
        setChanged();
        notifyObservers();
    }
}
