package com.alvabex.android.foundation.image.network;

/**
 * Hears the outcome of image fetches whose caller gave them a priority (UrlPriorityMap).
 */
public interface StatsReporter {
    /**
     * @param highPriority true for priority 1, false for priority 0
     */
    void report(String url, boolean success, long costMs, boolean highPriority);
}
