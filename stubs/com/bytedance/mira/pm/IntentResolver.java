/* Stand-in for the outside SDK class com.bytedance.mira.pm.IntentResolver (matches intents against registered IntentFilters); only the members this project calls or overrides. */
package com.bytedance.mira.pm;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class IntentResolver<F extends IntentFilter, R> {
    private final Set<F> filters = new LinkedHashSet<>();

    public void addFilter(F filter) {
        synchronized (filters) {
            filters.add(filter);
        }
    }

    public void removeFilter(F filter) {
        synchronized (filters) {
            filters.remove(filter);
        }
    }

    /** Matches against every registered filter. */
    public List<R> queryIntent(Intent intent, String resolvedType, boolean defaultOnly, int userId) {
        F[] all;
        synchronized (filters) {
            all = filters.toArray(newArray2(filters.size()));
        }
        List<R> result = new ArrayList<>();
        collect(intent, resolvedType, defaultOnly, all, result, userId);
        sortResults(result);
        return result;
    }

    /** Matches against the given groups of filters only. */
    public List<R> queryIntentFromList(Intent intent, String resolvedType, boolean defaultOnly, ArrayList<F[]> listCut, int userId) {
        List<R> result = new ArrayList<>();
        if (listCut != null) {
            for (F[] group : listCut) {
                collect(intent, resolvedType, defaultOnly, group, result, userId);
            }
        }
        sortResults(result);
        return result;
    }

    private void collect(Intent intent, String resolvedType, boolean defaultOnly, F[] group, List<R> dest, int userId) {
        if (group == null) {
            return;
        }
        String action = intent.getAction();
        Uri data = intent.getData();
        String scheme = intent.getScheme();
        Set<String> categories = intent.getCategories();
        String pkg = intent.getPackage();
        for (F filter : group) {
            if (filter == null) {
                continue;
            }
            if (pkg != null && !isPackageForFilter(pkg, filter)) {
                continue;
            }
            if (defaultOnly && !filter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                continue;
            }
            int match = filter.match(action, resolvedType, scheme, data, categories, "mira/resolver");
            if (match < 0 || !allowFilterResult(filter, dest)) {
                continue;
            }
            R r = newResult(filter, match, userId);
            if (r != null) {
                dest.add(r);
            }
        }
    }

    protected abstract boolean isPackageForFilter(String packageName, F filter);

    protected abstract boolean allowFilterResult(F filter, List<R> dest);

    protected abstract F[] newArray2(int size);

    protected abstract R newResult(F filter, int match, int userId);

    protected abstract void sortResults(List<R> results);
}
