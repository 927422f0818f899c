/*
 * Maps URL strings to integer priorities for FrescoNetworkFetcher.getUrlPriority; -1 means no
 * priority.
 */
package com.alvabex.android.foundation.image.network;

import android.text.TextUtils;

import java.util.HashMap;

public class UrlPriorityMap {
    private final HashMap<String, Integer> priorities = new HashMap<>();

    /**
     * Empty or null strings and unknown URLs both return -1.
     */
    public int getPriority(String str) {
        if (TextUtils.isEmpty(str)) {
            return -1;
        }
        if (priorities.containsKey(str)) {
            return priorities.get(str).intValue();
        }
        return -1;
    }
}
