package com.alvabex.android.common.businesslib.common.impression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.alvabex.android.common.businesslib.common.app.BaseAppData;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.impression.store.ImpressionBatch;
import com.alvabex.android.common.businesslib.common.impression.store.ImpressionStore;
import com.alvabex.android.tv.NewProcess;
import com.alvabex.impression.IImpressionRecorder;
import com.alvabex.impression.ImpressionItemHolder;
import com.alvabex.impression.ImpressionRecorder;
import com.alvabex.storage.database.XiGuaDB;
import com.ss.android.common.applog.AppLog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Impressions after the app's start: a list of the business plugin takes its recorder, the
 * showings are saved to tv_impression every 25 s, and AppLog's batches (the stand-in's, on its
 * worker thread) carry them. Instrumenting the recorder and helper packages puts their clocks on
 * Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.alvabex.impression", "com.alvabex.android.common.businesslib.common.impression"})
public class ImpressionHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeStore() {
        // the next test's app has a database of its own
        ReflectionHelpers.setStaticField(XiGuaDB.class, "instance", null);
        // and a helper of its own (recorders, last pack time on the new clock)
        ReflectionHelpers.setStaticField(ImpressionHelper.class, "instance", null);
        AppSettings.getInstance().fixImpressionDuplicate.set(true);
        NewProcess.reset();
    }

    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Other threads (the store's, AppLog's worker) finish while the main looper runs. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void show(IImpressionRecorder recorder, ImpressionItemHolder holder, long seconds) {
        recorder.resumeImpression(holder);
        idle(seconds);
        recorder.pauseImpression(holder);
    }

    private static ImpressionItemHolder item(String id) {
        ImpressionItemHolder holder = new ImpressionItemHolder();
        holder.id = id;
        holder.type = "video";
        return holder;
    }

    /** tv_impression's rows as "key_name list_type session_id id=duration ...". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        try (SQLiteDatabase db = app.openOrCreateDatabase("xigua.db", Context.MODE_PRIVATE, null);
             Cursor c = db.rawQuery("SELECT key_name, list_type, session_id, impression_array FROM tv_impression", null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " "
                        + durations(new JSONArray(c.getString(3))));
            }
        } catch (Exception noTableYet) {
        }
        return rows;
    }

    /** The batches AppLog handed over, as it logs them. */
    private static List<String> batches() {
        List<String> batches = new ArrayList<>();
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("AppLog")) {
            if (log.msg.startsWith("batch ")) {
                batches.add(log.msg.substring(6));
            }
        }
        return batches;
    }

    private static String durations(JSONArray impressions) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < impressions.length(); i++) {
            JSONObject item = impressions.getJSONObject(i);
            sb.append(item.getString("id")).append('=').append(item.getLong("duration")).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void showingsAreSavedMergedAndHandedOverOnTheBatch() throws Exception {
        IImpressionRecorder recorder = ImpressionHelper.getInstance().getRecorder(1, "feed");
        ImpressionItemHolder a = item("a");
        ImpressionItemHolder b = item("b");
        // Before a session the save timer saves nothing, and a later showing posts it again.
        show(recorder, a, 2);
        idle(25);
        assertEquals(0, rows().size());
        AppLog.activeUser(app);
        show(recorder, b, 3);
        idle(25);
        await(() -> rows().equals(Arrays.asList("feed 1 1 a=2000 b=3000")));
        // a second save of the list merges into its row
        show(recorder, a, 1);
        idle(25);
        await(() -> rows().equals(Arrays.asList("feed 1 1 a=3000 b=3000")));

        // 60 s after the session's start AppLog's worker packs a batch; b's latest showing is not
        // saved yet, and joins its stored twin
        show(recorder, b, 2);
        idle(5);
        await(() -> batches().size() == 1);
        JSONArray handed = new JSONObject(batches().get(0)).getJSONArray("item_impression");
        assertEquals(1, handed.length());
        JSONObject feed = handed.getJSONObject(0);
        assertEquals("feed", feed.getString("key_name"));
        assertEquals(1, feed.getInt("list_type"));
        assertEquals("b=5000 a=3000", durations(feed.getJSONArray("impression")));
        assertEquals(0, rows().size());
        AppLog.onQuit();
        await(() -> batches().size() == 2);
        assertEquals(BaseAppData.inst().getSessionTag(), feed.getString("session_id"));
        assertTrue(new JSONObject(batches().get(1)).isNull("item_impression"));
    }

    @Test
    public void withTheFixOffStoredItemsCountOnceAndABadExtraDropsNoBatch() throws Exception {
        // the server turned fix_impression_duplicate off: saved items merge by id and type alone
        AppSettings.getInstance().fixImpressionDuplicate.set(false);
        AppLog.activeUser(app);
        String row = "feed 1 " + ImpressionHelper.getInstance().getSessionId() + " ";
        IImpressionRecorder feed = ImpressionHelper.getInstance().getRecorder(1, "feed");
        show(feed, item("a"), 2);
        show(feed, item("b"), 3);
        idle(25);
        await(() -> rows().equals(Arrays.asList(row + "a=2000 b=3000")));
        // the stored b, not in this save, is appended once and not counted twice
        show(feed, item("a"), 1);
        idle(25);
        await(() -> rows().equals(Arrays.asList(row + "a=3000 b=3000")));

        // at 60 s AppLog's batch: a list whose owner set an extra that is no JSON object goes
        // without it, and the stored batch after it still goes
        ImpressionRecorder search = (ImpressionRecorder) ImpressionHelper.getInstance().getRecorder(1, "search");
        search.extraJson = "not json";
        show(search, item("c"), 1);
        idle(5);
        await(() -> batches().size() == 1);
        JSONArray handed = new JSONObject(batches().get(0)).optJSONArray("item_impression");
        assertNotNull(handed);
        assertEquals(2, handed.length());
        assertEquals("c=1000", durations(handed.getJSONObject(0).getJSONArray("impression")));
        assertFalse(handed.getJSONObject(0).has("extra"));
        assertEquals("a=3000 b=3000", durations(handed.getJSONObject(1).getJSONArray("impression")));
        assertEquals(0, rows().size());
    }

    private static ImpressionBatch batch(long session, String... ids) throws Exception {
        JSONArray impressions = new JSONArray();
        for (String id : ids) {
            impressions.put(new JSONObject().put("id", id).put("type", "video").put("duration", 1000));
        }
        return new ImpressionBatch("feed", 1, session, null, impressions);
    }

    @Test
    public void storedRowsExpireBySessionNumberAndJoinAnEmptyBatch() throws Exception {
        ImpressionStore.saveImpressions(Arrays.asList(batch(9, "a"), batch(11, "b"), batch(12, "c")), true);
        await(() -> rows().size() == 3);
        List<ImpressionBatch> loaded = new ArrayList<>();
        ImpressionStore.loadImpressions(10, loaded);
        assertEquals(1, loaded.size());
        assertEquals("a=1000", durations(loaded.get(0).impressions));
        assertEquals(10, loaded.get(0).sessionId);
        assertEquals(2, rows().size());

        // a batch with no live impressions takes its stored twin's
        ImpressionBatch empty = batch(11);
        ImpressionStore.mergeStored(Arrays.asList(empty));
        assertEquals("b=1000", durations(empty.impressions));
        assertEquals(Arrays.asList("feed 1 12 c=1000"), rows());
    }
}
