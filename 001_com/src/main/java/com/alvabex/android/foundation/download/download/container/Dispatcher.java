package com.alvabex.android.foundation.download.download.container;

/**
 * Array helpers shared by the sorted containers of this package.
 */
public class Dispatcher {

    public static final long[] EMPTY_LONGS = new long[0];

    /**
     * Binary search over the first size slots of a sorted array. Returns the index of the key, or
     * the complement of its insertion point when absent.
     */
    public static int binarySearch(long[] array, int size, long value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            long midVal = array[mid];
            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return ~lo;
    }
}
