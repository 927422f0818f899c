package com.bytedance.module.container.creator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds every creator added for one key and returns one instance from each, in the order they
 * were added.
 */
public class MultiCreator<T> implements Creator<List<T>> {

    private final Class<T> mKey;

    private final List<Creator<T>> mCreators = new CopyOnWriteArrayList<>();

    public MultiCreator(Class<T> key) {
        mKey = key;
    }

    public void add(Creator<T> creator) {
        mCreators.add(creator);
    }

    @Override
    public List<T> get(Object... params) {
        return getAll(params);
    }

    /**
     * Passes the params to each creator. Null results are left out of the list.
     */
    public List<T> getAll(Object... params) {
        List<T> list = new ArrayList<>();
        for (Creator<T> creator : mCreators) {
            T instance = creator.get(params);
            if (instance != null) {
                list.add(instance);
            }
        }
        return list;
    }

    /**
     * The key is the service interface, not List, so the entry sits under the service's key.
     */
    @Override
    public Class<List<T>> getKey() {
        return (Class) mKey;
    }
}
