/*
 * Checks IdCache as a capacity-bounded set of push ids with times. Adding past capacity drops the
 * entry with the oldest time. saveIds writes key|time pairs joined by @ in ascending time order,
 * and loadIds reads that text back.
 */
package com.alvabex.android.common.businesslib.common.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvabex.android.tv.NewProcess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The push message ids BaseAppData keeps as "notify_message_ids": full cache evicts the oldest, text round-trip. */
@RunWith(RobolectricTestRunner.class)
public class IdCacheTest {

    @After
    public void newProcess() {
        NewProcess.reset();
    }

    private static IdCache.IdEntry entry(IdCache cache, long key, long time) {
        IdCache.IdEntry e = cache.new IdEntry();
        e.key = key;
        e.time = time;
        return e;
    }

    @Test
    public void evictsOldestAndRoundTripsAsText() {
        IdCache cache = new IdCache(2);
        cache.addId(entry(cache, 7, 300));
        cache.addId(entry(cache, 5, 100));
        cache.addId(entry(cache, 9, 200));
        // With capacity 2, key 5 holds the oldest time, 100, and is dropped. The rest follow in
        // time order: 9 at 200 comes before 7 at 300.
        assertEquals("9|200@7|300", cache.saveIds());

        IdCache loaded = new IdCache(2);
        loaded.loadIds(cache.saveIds());
        // containsId matches on key alone; time 0 still finds the stored 9|200.
        assertTrue(loaded.containsId(entry(loaded, 9, 0)));
        assertFalse(loaded.containsId(entry(loaded, 5, 0)));
        assertEquals(cache.saveIds(), loaded.saveIds());
    }

    @Test
    public void idSeenAgainLaterIsKeptOnceWithItsNewTime() {
        IdCache cache = new IdCache(10);
        for (long key = 1; key <= 5; key++) {
            cache.addId(entry(cache, key, key * 100));
        }
        cache.addId(entry(cache, 1, 600));
        // Re-adding key 1 at time 600 replaces its entry instead of adding a second one and moves
        // it to the end. Looking it up with another time, 300, still finds it.
        assertEquals("2|200@3|300@4|400@5|500@1|600", cache.saveIds());
        assertTrue(cache.containsId(entry(cache, 1, 300)));
    }
}
