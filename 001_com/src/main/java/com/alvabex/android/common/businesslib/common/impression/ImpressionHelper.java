/*
 * Collects impressions from per-list recorders and hands them either to an outgoing request or to
 * local storage. Callers get a recorder per list type and key from getRecorder, and recorders
 * report through onImpression, which arms a 25-second delayed message on the main-looper handler
 * that saves unpacked impressions through ImpressionStore. attachImpressions runs on a request
 * thread: it posts a pack message, blocks on packState until the main thread publishes packed
 * batches in pendingImpressions, then merges them with stored batches and writes them into the
 * request JSON. lastPackTime is written only by handler code.
 */
package com.alvabex.android.common.businesslib.common.impression;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.common.utility.collection.CollectionUtils;
import com.bytedance.common.utility.collection.WeakHandler;
import com.alvabex.android.common.businesslib.common.impression.store.ImpressionBatch;
import com.alvabex.android.common.businesslib.common.impression.store.ImpressionStore;
import com.alvabex.android.common.businesslib.common.misc.DevConfig;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.impression.IImpressionAdapter;
import com.alvabex.impression.IImpressionRecorder;
import com.alvabex.impression.ImpressionItemHolder;
import com.alvabex.impression.ImpressionRecorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImpressionHelper implements WeakHandler.IHandler, ImpressionRecorder.ImpressionHook {
  private static ImpressionHelper instance;
  private HashMap<String, ImpressionRecorder> recorders = new HashMap<>();
  /**
   * Session id that flushIfStale saves under; it is set from outside through setSessionId and
   * stays 0 until then, which suspends saving.
   */
  private AtomicLong sessionId = new AtomicLong();
  /**
   * Batches handed from the main-thread pack to the waiting attachImpressions caller; they are
   * read and replaced only while holding the packState monitor.
   */
  private volatile List<ImpressionBatch> pendingImpressions; // pending list after pack outer req impression.
  private NoopImpressionRecorder noopRecorder;
  /**
   * Time of the last pack or save. Starting at 0 means the first delayed save always counts as
   * stale, since now minus 0 exceeds 25000 ms.
   */
  private long lastPackTime;
  /**
   * True while a delayed save is armed, so that repeated impressions post only one MSG_DELAY.
   */
  private boolean scheduled = false;

  /**
   * Holds 0 when no pack is requested, and 1 from the moment a caller posts MSG_SCHEDULE until the
   * handler finishes it. Its monitor also serves for wait and notifyAll.
   */
  private final AtomicInteger packState = new AtomicInteger();
  /**
   * Runs handleMsg on the main looper, so both packing and the delayed save happen on that thread.
   */
  private final Handler handler = new WeakHandler(Looper.getMainLooper(), this);

  private static final int DELAY = 25 * 1000; // minimum interval between flushes of collected impressions
  private static final int MSG_SCHEDULE = 100;
  private static final int MSG_DELAY = 101;

  private ImpressionHelper() {
  }

  /**
   * The method is synchronized, so concurrent first calls create only one instance.
   */
  public static synchronized ImpressionHelper getInstance() {
    if (instance == null) {
      instance = new ImpressionHelper();
    }
    return instance;
  }

  public void setSessionId(long id) {
    sessionId.set(id);
  }

  public long getSessionId() {
    return sessionId.get();
  }

  /**
   * Created on first use. Its methods do nothing, so a list that is not recorded can still call it
   * without null checks.
   */
  private IImpressionRecorder getNoopRecorder() {
    if (noopRecorder == null) noopRecorder = new NoopImpressionRecorder();
    return noopRecorder;
  }

  /**
   * Returns one shared recorder per list type and key, keyed as listType + "_" + key. For example,
   * list type 2 with key "feed" maps to "2_feed", and later calls get the same recorder. An empty
   * key returns null rather than the no-op recorder. New recorders get this object as their hook,
   * which routes their impressions to onImpression.
   */
  public IImpressionRecorder getRecorder(int listType, String key) {
    if (StringUtils.isEmpty(key)) return null;

    if (recorders == null) recorders = new HashMap<>();

    String recKey = listType + "_" + key;
    ImpressionRecorder recorder = recorders.get(recKey);
    if (recorder == null) {
      if (shouldRecord(listType, key)) {
        recorder = new ImpressionRecorder(listType, key, this);
        recorders.put(recKey, recorder);
      } else {
        return getNoopRecorder();
      }
    }

    return recorder;
  }

  /**
   * Blocks the calling thread for up to 8 seconds while the main looper packs. If it were called
   * on the main thread, it would wait the full 8 seconds, because the pack runs on that same
   * thread.
   */
  public void attachImpressions(long sessionId, String sessionIdStr, JSONObject param) {
    if (param == null) return;

    JSONArray itemImpressionArray = new JSONArray();
    List<ImpressionBatch> impressionList = null;

    long beginWaitTime = System.currentTimeMillis();
    synchronized (packState) {
      // Only the caller that moves packState from 0 to 1 posts the pack. Callers arriving while it
      // is 1 just wait for the same notifyAll.
      if (packState.compareAndSet(0, 1)) {
        Message msg = handler.obtainMessage(MSG_SCHEDULE);
        // The session id is boxed to a Long here, and handleMsg reads it back with an instanceof
        // check.
        msg.obj = sessionId;
        handler.sendMessage(msg);
      }

      try {
        // wait releases the monitor, and handleMsg needs that monitor to notify, so the
        // notification cannot slip in between the post and the wait. On timeout the code carries
        // on with whatever pendingImpressions holds, which may be null.
        packState.wait(8 * 1000);
      } catch (Exception e) {
        // ignore
      }

      // Taking the list and nulling it gives each packed batch to one caller only; any other woken
      // caller sees null.
      impressionList = pendingImpressions;
      pendingImpressions = null;
    }

    long endWaitTime = System.currentTimeMillis();

    if (DevConfig.isDebugMode()) {
      Logger.d("ImpressionHelper", "wait for pack impression take " + (endWaitTime - beginWaitTime) + " ms");
    }

    if (!CollectionUtils.isEmpty(impressionList)) {
      // With the setting on, stored rows for the same key, list type and session are merged into
      // these batches and deleted right away on this thread, so loadImpressions below cannot
      // return them a second time. With it off, the same merge and delete are queued on a
      // background thread and nothing is inserted.
      if (AppSettings.getInstance().fixImpressionDuplicate.enable()) {
        ImpressionStore.mergeStored(impressionList);
      } else {
        ImpressionStore.saveImpressions(impressionList, false);
      }
    }

    if (impressionList == null) {
      impressionList = new ArrayList<>();
    }

    // Appends up to 200 stored batches from this or earlier sessions, relabelled with this session
    // id, and deletes those rows.
    ImpressionStore.loadImpressions(sessionId, impressionList);

    if (!CollectionUtils.isEmpty(impressionList)) {
      // An exception inside the loop stops it, but the batches already added to the array are
      // still attached.
      try {
        for (ImpressionBatch impressionItem : impressionList) {
          // Batches with an empty key or no impressions are left out.
          if (!impressionItem.isValid()) continue;

          JSONObject impressionJson = new JSONObject();
          impressionJson.put("key_name", impressionItem.key);
          impressionJson.put("list_type", impressionItem.listType);
          impressionJson.put("impression", impressionItem.impressions);
          if (!StringUtils.isEmpty(sessionIdStr)) {
            impressionJson.put("session_id", sessionIdStr);
          }
          if (!StringUtils.isEmpty(impressionItem.extra)) {
            // Non-JSON extra is skipped here, and the batch is still sent without it.
            try {
              impressionJson.put("extra", new JSONObject(impressionItem.extra));
            } catch (JSONException e) {
              Logger.w("ImpressionHelper", "batch impression extra exception: " + e);
            }
          }
          itemImpressionArray.put(impressionJson);
        }
        Logger.d("ImpressionHelper", "batchImpression: " + itemImpressionArray.toString());
      } catch (Exception e) {
        Logger.w("ImpressionHelper", "batch impression exception: " + e);
      }
    }

    // The request gets an item_impression field only when at least one batch was built.
    if (itemImpressionArray.length() > 0) {
      try {
        param.put("item_impression", itemImpressionArray);
      } catch (JSONException e) {
      }
    }
  }

  @Override
  public void handleMsg(Message msg) {
    switch (msg.what) {
      case MSG_SCHEDULE: {
        long sessionId = 0;
        if (msg.obj instanceof Long) {
          sessionId = (Long) msg.obj;
        }
        // A missing or non-positive session id packs nothing and publishes no list, but still
        // resets packState and wakes the waiter.
        if (sessionId > 0) {
          // Packs every recorder for the given session. Passing true for fromPack also drops
          // subject_ recorders.
          ArrayList<ImpressionBatch> impressionList = new ArrayList<>();
          collectImpressions(sessionId, impressionList, true);
          synchronized (packState) {
            if (pendingImpressions != null) {
              // Batches from an earlier pack whose waiter timed out before reading them are kept,
              // placed ahead of the new ones.
              impressionList.addAll(0, pendingImpressions);
            }
            pendingImpressions = impressionList;
            packState.set(0);
            packState.notifyAll();
          }
          // A pack also covers the delayed save. So the pending save is cancelled and scheduled is
          // cleared, which lets the next impression arm a fresh one.
          handler.removeMessages(MSG_DELAY);
          lastPackTime = System.currentTimeMillis();
          scheduled = false;
        } else {
          synchronized (packState) {
            packState.set(0);
            packState.notifyAll();
          }
        }
        break;
      }
      case MSG_DELAY:
        flushIfStale();
        break;
      default:
        break;
    }
  }

  /**
   * Builds one ImpressionBatch for each recorder whose packImpression returns a non-empty array,
   * tagged with the recorder's key, list type and extra JSON and with the given session. Recorders
   * that are null or have an empty key are skipped.
   */
  private void collectImpressions(long sessionId, List<ImpressionBatch> impressionList, boolean fromPack) {
    if (recorders.isEmpty()) return;

    Set<Map.Entry<String, ImpressionRecorder>> set = recorders.entrySet();
    for (Iterator<Map.Entry<String, ImpressionRecorder>> it = set.iterator(); it.hasNext(); ) {
      Map.Entry<String, ImpressionRecorder> entry = it.next();
      ImpressionRecorder recorder = entry.getValue();
      if (recorder == null) continue;
      if (StringUtils.isEmpty(recorder.key_name)) continue;

      JSONArray impressions = recorder.packImpression(fromPack);

      // subject recorders are dropped once packed
      if (fromPack && recorder.key_name.startsWith("subject_")) {
        // The removal goes through the iterator so that the map can change during the loop.
        it.remove();
      }

      if ((impressions != null) && (impressions.length() > 0)) {
        ImpressionBatch impressionBatch = new ImpressionBatch();
        impressionBatch.key = recorder.key_name;
        impressionBatch.listType = recorder.list_type;
        impressionBatch.sessionId = sessionId;
        impressionBatch.extra = recorder.extraJson;
        impressionBatch.impressions = impressions;
        impressionList.add(impressionBatch);
      }
    }
  }

  /**
   * Saves with update true. Older rows with the same key, list type and session are folded in and
   * deleted, and the merged batches are then inserted as new rows.
   */
  private void flushImpressions(long sessionId) {
    List<ImpressionBatch> impressionList = new ArrayList<>();
    collectImpressions(sessionId, impressionList, false);
    if (impressionList.isEmpty()) return;
    if (!impressionList.isEmpty()) {
      ImpressionStore.saveImpressions(impressionList, true);
    }
  }

  /**
   * Runs when MSG_DELAY fires. Example: with the last pack at 10000 ms and now at 30000 ms, only
   * 20000 ms have passed, which is below DELAY, so nothing is saved and scheduled stays true; at
   * 35000 ms the save would go ahead. While scheduled stays true, later impressions post no new
   * message until a pack clears it.
   */
  private void flushIfStale() {
    long sessionId = this.sessionId.get();
    if (sessionId > 0) {
      long currentTime = System.currentTimeMillis();
      if ((currentTime - lastPackTime) >= DELAY) {
        handler.removeMessages(MSG_DELAY);
        lastPackTime = currentTime;
        flushImpressions(sessionId);
        scheduled = false;
      }
    } else {
      // No session yet: nothing is saved, and the next impression posts the save again.
      scheduled = false;
    }
  }

  @Override
  public void onImpression(boolean inlist) {
    // The hasMessages check keeps a second MSG_DELAY from being queued when one is already
    // pending.
    if (!scheduled) {
      if (!handler.hasMessages(MSG_DELAY)) {
        handler.sendEmptyMessageDelayed(MSG_DELAY, DELAY);
      }
      scheduled = true;
    }
  }

  /**
   * This always returns true, so getRecorder never hands out the no-op recorder for a non-empty
   * key.
   */
  private boolean shouldRecord(int listType, String key) {
    return true;
  }

  /**
   * A recorder whose pause and resume calls all do nothing.
   */
  static class NoopImpressionRecorder implements IImpressionRecorder {
    @Override
    public void pauseImpression(ImpressionItemHolder holder) {
    }

    @Override
    public void resumeImpression(ImpressionItemHolder holder) {
    }

    @Override
    public void resumeImpression(int listType, String keyName, String id, String type, long time, String extra, int position, String logPb, Object data) {
    }

    @Override
    public void pauseAllImpression(IImpressionAdapter adapter) {

    }

    @Override
    public void resumeAllImpression(IImpressionAdapter adapter) {

    }
  }
}
