/* Stand-in for the outside SDK class com.bytedance.common.utility.collection.WeakContainer (set of weakly held items, iterable); only the members this project calls. */
package com.bytedance.common.utility.collection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class WeakContainer<E> implements Iterable<E> {
    private final Map<E, Boolean> items = new WeakHashMap<>();

    public synchronized void add(E item) {
        if (item != null) items.put(item, Boolean.TRUE);
    }

    public synchronized void remove(E item) {
        if (item != null) items.remove(item);
    }

    public synchronized boolean contains(E item) {
        return item != null && items.containsKey(item);
    }

    public synchronized boolean isEmpty() {
        return items.isEmpty();
    }

    public synchronized int size() {
        return items.size();
    }

    /** Iterates over a snapshot of the live items, so the container may change meanwhile; remove() drops the current item. */
    @Override
    public Iterator<E> iterator() {
        final List<E> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(items.keySet());
        }
        final Iterator<E> it = snapshot.iterator();
        return new Iterator<E>() {
            private E current;

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public E next() {
                current = it.next();
                return current;
            }

            @Override
            public void remove() {
                it.remove();
                WeakContainer.this.remove(current);
            }
        };
    }
}
