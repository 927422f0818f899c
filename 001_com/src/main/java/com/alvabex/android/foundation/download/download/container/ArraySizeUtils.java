package com.alvabex.android.foundation.download.download.container;

public class ArraySizeUtils {
    private static Object[] EMPTY_OBJECTS = new Object[0];
    private static Object[] OBJECT_CACHE = new Object[73];

    public static int idealLongLength(int i) {
        // Example: 10 longs is 80 bytes, rounded up to 116, giving 14 slots.
        return idealByteSize(i * 8) / 8;
    }

    // Rounds the size up to the next power of two minus a 12-byte header allowance.
    public static int idealByteSize(int i) {
        for (int i2 = 4; i2 < 32; i2++) {
            int i3 = (1 << i2) - 12;
            if (i <= i3) {
                return i3;
            }
        }
        return i;
    }
}
