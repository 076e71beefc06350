// Stand-in for the SIP/IMS stack library (its utilities), written from the app's callers.
package org.fenvavia.ngn.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;

public class NgnObservableHashMap<K, V> extends Observable {
    private final Map<K, V> mMap = new LinkedHashMap<K, V>();

    public synchronized V get(K key) {
        return mMap.get(key);
    }

    public synchronized V put(K key, V value) {
        final V previous = mMap.put(key, value);
        setChanged();
        notifyObservers(value);
        return previous;
    }

    public synchronized V remove(K key) {
        final V removed = mMap.remove(key);
        setChanged();
        notifyObservers(removed);
        return removed;
    }

    // A copy, so callers may release sessions while they walk it.
    public synchronized Collection<V> values() {
        return new ArrayList<V>(mMap.values());
    }

    public synchronized int size() {
        return mMap.size();
    }
}
