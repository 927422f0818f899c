package com.alvabex.impression;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Impressions of one list (list type and key) since the last pack. Each item is one JSON record
 * {id, type, time (s, first showing), duration (ms, summed), max_duration (ms, longest showing),
 * position, extra, log_pb}. Every recorded showing is reported to the hook. Used on the main thread.
 */
public class ImpressionRecorder implements IImpressionRecorder {
  public final String key_name;
  public final int list_type;
  /** Extra JSON object text sent with this list's batch; set by the owner of the list. */
  public String extraJson;

  private final ImpressionHook hook;
  // records by type and id, in order of first showing
  private final Map<String, JSONObject> records = new LinkedHashMap<>();
  private final Set<ImpressionItemHolder> shownHolders = new LinkedHashSet<>();

  public interface ImpressionHook {
    /** An impression was recorded; inlist is false for one recorded without a holder. */
    void onImpression(boolean inlist);
  }

  public ImpressionRecorder(int listType, String key, ImpressionHook hook) {
    this.list_type = listType;
    this.key_name = key;
    this.hook = hook;
  }

  @Override
  public void resumeImpression(ImpressionItemHolder holder) {
    if (holder.resumeTime > 0) {
      return;
    }
    holder.resumeTime = System.currentTimeMillis();
    shownHolders.add(holder);
  }

  @Override
  public void pauseImpression(ImpressionItemHolder holder) {
    if (holder.resumeTime <= 0) {
      return;
    }
    long now = System.currentTimeMillis();
    record(holder.id, holder.type, holder.resumeTime, now - holder.resumeTime, holder.extra,
        holder.position, holder.logPb);
    holder.resumeTime = 0;
    shownHolders.remove(holder);
    hook.onImpression(true);
  }

  @Override
  public void resumeImpression(int listType, String keyName, String id, String type, long time,
      String extra, int position, String logPb, Object data) {
    long now = System.currentTimeMillis();
    record(id, type, now - time, time, extra, position, logPb);
    hook.onImpression(false);
  }

  @Override
  public void pauseAllImpression(IImpressionAdapter adapter) {
    for (ImpressionItemHolder holder : adapter.getImpressionHolderList()) {
      pauseImpression(holder);
    }
  }

  @Override
  public void resumeAllImpression(IImpressionAdapter adapter) {
    for (ImpressionItemHolder holder : adapter.getImpressionHolderList()) {
      resumeImpression(holder);
    }
  }

  /**
   * Hands out the records and starts a new set. With fromPack, items still on screen are recorded
   * up to now and go on from now, so a request carries them too; the periodic save leaves them
   * running.
   */
  public JSONArray packImpression(boolean fromPack) {
    if (fromPack) {
      long now = System.currentTimeMillis();
      for (ImpressionItemHolder holder : shownHolders) {
        record(holder.id, holder.type, holder.resumeTime, now - holder.resumeTime, holder.extra,
            holder.position, holder.logPb);
        holder.resumeTime = now;
      }
    }
    JSONArray array = new JSONArray();
    for (JSONObject item : records.values()) {
      array.put(item);
    }
    records.clear();
    return array;
  }

  private void record(String id, String type, long startTime, long duration, String extra,
      int position, String logPb) {
    String recordKey = type + "_" + id;
    JSONObject item = records.get(recordKey);
    try {
      if (item == null) {
        item = new JSONObject();
        item.put("id", id);
        item.put("type", type);
        item.put("time", startTime / 1000);
        item.put("duration", duration);
        item.put("max_duration", duration);
        item.put("position", position);
        item.put("extra", extra);
        item.put("log_pb", logPb);
        records.put(recordKey, item);
      } else {
        item.put("duration", item.optLong("duration") + duration);
        item.put("max_duration", Math.max(item.optLong("max_duration"), duration));
      }
    } catch (JSONException e) {
      // put only throws for non-finite numbers, which these are not
    }
  }
}
