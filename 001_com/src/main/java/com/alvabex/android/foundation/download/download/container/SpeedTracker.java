/*
 * Keeps long keys in ascending order in keys, with each key's value at the same index in values,
 * and only the first size slots meaningful. Key-based get, delete and put all search that prefix
 * with Dispatcher.binarySearch. put shifts the tail right to insert and grows both arrays together
 * when full, while removeAt shifts the tail left. Index access through keyAt and valueAt walks the
 * entries in key order.
 */
package com.alvabex.android.foundation.download.download.container;

// Sorted long-to-long map backed by two parallel arrays.
public class SpeedTracker implements Cloneable {
    /**
     * Capacity always matches values.length; slots at or past size hold stale or zero data.
     */
    private long[] keys;
    private int size;
    private long[] values;

    @Override
    public Object clone() {
        return copy();
    }

    public SpeedTracker() {
        // A requested capacity of 10 becomes idealLongLength(10): idealByteSize(80) returns 116,
        // so 116 / 8 gives 14 slots.
        this(10);
    }

    public SpeedTracker(int i) {
        if (i == 0) {
            this.keys = Dispatcher.EMPTY_LONGS;
            this.values = Dispatcher.EMPTY_LONGS;
        } else {
            int idealLongLength = ArraySizeUtils.idealLongLength(i);
            this.keys = new long[idealLongLength];
            this.values = new long[idealLongLength];
        }
        this.size = 0;
    }

    public SpeedTracker copy() {
        SpeedTracker speedTracker = null;
        try {
            // Because the class implements Cloneable, super.clone succeeds; cloning both arrays
            // keeps the copy from sharing storage with this map.
            speedTracker = (SpeedTracker) super.clone();
            speedTracker.keys = (long[]) this.keys.clone();
            speedTracker.values = (long[]) this.values.clone();
        } catch (CloneNotSupportedException unused) {
        }
        return speedTracker;
    }

    public long get(long j) {
        return get(j, 0L);
    }

    /**
     * Returns j2 when the key is absent, so callers can't tell a missing key from a stored j2.
     */
    public long get(long j, long j2) {
        int binarySearch = Dispatcher.binarySearch(this.keys, this.size, j);
        return binarySearch < 0 ? j2 : this.values[binarySearch];
    }

    public void delete(long j) {
        int binarySearch = Dispatcher.binarySearch(this.keys, this.size, j);
        if (binarySearch >= 0) {
            removeAt(binarySearch);
        }
    }

    /**
     * i2 must be below size; the tail copy length would be negative otherwise, and the vacated
     * last slot is not cleared.
     */
    public void removeAt(int i2) {
        System.arraycopy(this.keys, i2 + 1, this.keys, i2, this.size - (i2 + 1));
        System.arraycopy(this.values, i2 + 1, this.values, i2, this.size - (i2 + 1));
        this.size--;
    }

    public void put(long j, long j2) {
        int binarySearch = Dispatcher.binarySearch(this.keys, this.size, j);
        if (binarySearch >= 0) {
            this.values[binarySearch] = j2;
            return;
        }
        // A negative search result encodes the insertion point as its complement.
        int i = binarySearch ^ (-1);
        if (this.size >= this.keys.length) {
            // Growth example: at size 14, idealLongLength(15) turns 120 bytes into 244, giving 30
            // slots.
            resize(this.size + 1);
        }
        if (this.size - i != 0) {
            System.arraycopy(this.keys, i, this.keys, i + 1, this.size - i);
            System.arraycopy(this.values, i, this.values, i + 1, this.size - i);
        }
        this.keys[i] = j;
        this.values[i] = j2;
        this.size++;
    }

    public int size() {
        return this.size;
    }

    public long keyAt(int i2) {
        return this.keys[i2];
    }

    public long valueAt(int i2) {
        return this.values[i2];
    }

    private void resize(int i2) {
        int idealLongLength = ArraySizeUtils.idealLongLength(i2);
        long[] jArr = new long[idealLongLength];
        long[] jArr2 = new long[idealLongLength];
        // Copies the whole old arrays, which are full when put calls this.
        System.arraycopy(this.keys, 0, jArr, 0, this.keys.length);
        System.arraycopy(this.values, 0, jArr2, 0, this.values.length);
        this.keys = jArr;
        this.values = jArr2;
    }

    @Override
    public String toString() {
        if (size() <= 0) {
            return "{}";
        }
        // 28 chars per entry is only the builder's starting capacity.
        StringBuilder sb = new StringBuilder(this.size * 28);
        sb.append('{');
        for (int i = 0; i < this.size; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(keyAt(i));
            sb.append('=');
            sb.append(valueAt(i));
        }
        sb.append('}');
        return sb.toString();
    }
}
