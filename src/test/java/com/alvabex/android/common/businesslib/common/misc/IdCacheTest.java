package com.alvabex.android.common.businesslib.common.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The push message ids BaseAppData keeps as "notify_message_ids": full cache evicts the oldest, text round-trip. */
@RunWith(RobolectricTestRunner.class)
public class IdCacheTest {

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
        assertEquals("9|200@7|300", cache.saveIds());

        IdCache loaded = new IdCache(2);
        loaded.loadIds(cache.saveIds());
        assertTrue(loaded.containsId(entry(loaded, 9, 0)));
        assertFalse(loaded.containsId(entry(loaded, 5, 0)));
        assertEquals(cache.saveIds(), loaded.saveIds());
    }
}
