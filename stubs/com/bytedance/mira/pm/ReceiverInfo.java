/* Stand-in for the outside SDK class com.bytedance.mira.pm.ReceiverInfo (a receiver's class name and filters); only the members this project calls. */
package com.bytedance.mira.pm;

import android.content.IntentFilter;

import java.util.List;

public class ReceiverInfo {
    public final String className;
    public final List<IntentFilter> filters;

    public ReceiverInfo(String className, List<IntentFilter> filters) {
        this.className = className;
        this.filters = filters;
    }

    @Override
    public String toString() {
        return "ReceiverInfo{" + className + ", filters=" + (filters == null ? 0 : filters.size()) + "}";
    }
}
