/*
 * Stores impression batches in the tv_impression table and reads them back for a request.
 * saveImpressions and mergeStored both look up a stored row with the same key, list type and
 * session, fold its impressions into the incoming batch with mergeImpressionArrays, and delete
 * that row. saveImpressions does this on a background thread and inserts the batches when asked
 * to, while mergeStored runs on the caller's thread and never inserts. loadImpressions pulls
 * stored batches for a session and clears them so ImpressionHelper can turn them into request
 * JSON.
 */
package com.alvabex.android.common.businesslib.common.impression.store;

import android.content.Context;

import com.bytedance.common.utility.StringUtils;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.legacy.webview.JsonUtils2;
import com.alvabex.lightrx.Observable;
import com.alvabex.lightrx.Schedulers;
import com.alvabex.lightrx.Subscriber;
import com.alvabex.lightrx.android.schedulers.AndroidSchedulers;
import com.alvabex.storage.database.XiGuaDB;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImpressionStore {

  /**
   * Fire-and-forget form: its subscriber ignores completion, errors and items.
   */
  public static void saveImpressions(List<ImpressionBatch> batches, boolean update) {
    saveImpressions(batches, update, new Subscriber<Object>() {
      @Override
      public void onCompleted() {

      }

      @Override
      public void onError(Throwable e) {

      }

      @Override
      public void onNext(Object o) {

      }
    });
  }

  public static void saveImpressions(List<ImpressionBatch> batches, boolean update, Subscriber<Object> subscriber) {
    if ((batches == null) || (batches.isEmpty())) {
      return;
    }
    // The list is copied, so later changes to the caller's list do not reach the background pass.
    // The batch objects themselves are shared, though, and their impressions arrays are replaced
    // in place.
    final List<ImpressionBatch> cacheBatches = new ArrayList<>(batches);
    final Context context = BaseApplication.getInst();

    Observable.create(new Observable.OnSubscribe<ImpressionBatch>() {
      @Override
      public void call(Subscriber<? super ImpressionBatch> subscriber) {
        for (ImpressionBatch batch : cacheBatches) {
          if (batch == null) continue;

          ImpressionTable impressionTable = new ImpressionTable(batch.key, String.valueOf(batch.listType),
              String.valueOf(batch.sessionId), ImpressionTable.MODE_SELECT_TABLES_FOR_MERGE);

          // Matches on key, list type and session as strings, the same form in which fillValues
          // stores them.
          ImpressionBatch oldBatch = XiGuaDB.inst().query(context, impressionTable);

          if (null != oldBatch) {
            try {
              // If the merge throws, the batch keeps only its own impressions, and the old row is
              // still deleted below.
              batch.impressions = ImpressionStore.mergeImpressionArrays(batch.impressions, oldBatch.impressions);
            } catch (JSONException e) {
            }
          }

          if (null != oldBatch) {
            ImpressionTable deleteItem = new ImpressionTable(batch.key, String.valueOf(batch.listType),
                String.valueOf(batch.sessionId), ImpressionTable.MODE_SELECT_TALBES);
            XiGuaDB.inst().delete(context, deleteItem);
          }
        }
        // With update false, the pass only merges and deletes. The merged arrays stay in the batch
        // objects and are not written back.
        if(update){
          ImpressionTable impressionTable = new ImpressionTable();
          XiGuaDB.inst().insertList(context, impressionTable, cacheBatches);
        }
        subscriber.onCompleted();
      }

    }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.asyncThread()).subscribe(subscriber);
  }


  /**
   * Performs the same merge and delete as saveImpressions, but synchronously on the caller's
   * thread and with no insert.
   */
  public static void mergeStored(List<ImpressionBatch> batches) {
    if ((batches == null) || (batches.isEmpty())) {
      return;
    }

    final List<ImpressionBatch> cacheBatches = new ArrayList<>(batches);
    final Context context = BaseApplication.getInst();

    for (ImpressionBatch batch : cacheBatches) {
      if (batch == null) continue;

      ImpressionTable impressionTable = new ImpressionTable(batch.key, String.valueOf(batch.listType),
          String.valueOf(batch.sessionId), ImpressionTable.MODE_SELECT_TABLES_FOR_MERGE);

      ImpressionBatch oldBatch = XiGuaDB.inst().query(context, impressionTable);

      if (null != oldBatch) {
        try {
          batch.impressions = mergeImpressionArrays(batch.impressions, oldBatch.impressions);
        } catch (JSONException e) {
        }
      }
      if (null != oldBatch) {
        ImpressionTable deleteItem = new ImpressionTable(batch.key, String.valueOf(batch.listType),
            String.valueOf(batch.sessionId), ImpressionTable.MODE_SELECT_TALBES);
        XiGuaDB.inst().delete(context, deleteItem);
      }
    }
  }

  /**
   * A negative session id loads nothing, while zero is allowed. Stored sessions up to and
   * including this one are read, at most 200 rows, and each loaded batch is relabelled with this
   * session id before it is appended.
   */
  public static void loadImpressions(long sessionId, List<ImpressionBatch> impressionBatches) {
    if ((sessionId < 0) || (impressionBatches == null)) {
      return;
    }

    Context context = BaseApplication.getInst();
    ImpressionTable impressionTable = new ImpressionTable(sessionId, ImpressionTable.MODE_SELECT_LIMIT_TALBES);

    List<ImpressionBatch> impressionFromStore = XiGuaDB.inst().queryList(context, impressionTable);

    if ((impressionFromStore != null) && (!impressionFromStore.isEmpty())) {
      for (ImpressionBatch batch : impressionFromStore) {
        if (batch == null) continue;

        batch.sessionId = sessionId;
        impressionBatches.add(batch);
      }
    }
    // The delete covers every row at or below this session, including any rows beyond the 200-row
    // limit of the query above.
    ImpressionTable deleteItem = new ImpressionTable(ImpressionTable.MODE_DELETE_EXPIRED_TALBES);
    deleteItem.sessionId = String.valueOf(sessionId);
    XiGuaDB.inst().delete(context, deleteItem);
  }

  /**
   * Folds oldArray into curArray in place, matching items by "id" and "type", and returns it (or
   * oldArray when curArray is empty). For a match,
   * durations are summed and max_duration keeps the larger value. For example, cur {duration 3,
   * max_duration 2} with old {duration 5, max_duration 4} gives 8 and 4. Unmatched old items are
   * appended.
   */
  static JSONArray mergeImpressionArrays(JSONArray curArray, JSONArray oldArray) throws JSONException {
    if (JsonUtils2.isEmpty(oldArray)) {
      return curArray;
    }

    if (JsonUtils2.isEmpty(curArray)) {
      return oldArray;
    }

    // With the setting on, the inner loop bound is fixed to the array length at the start of each
    // outer pass. A match whose nonzero time equals the old item's time is also treated as a
    // duplicate and left unchanged: cur {time 1000, duration 3} with old {time 1000, duration 5}
    // stays at 3.
    boolean fixImpressionDuplicate = AppSettings.getInstance().fixImpressionDuplicate.enable();

    for (int i = 0; i < oldArray.length(); i++) {
      JSONObject oldItem = oldArray.getJSONObject(i);
      int curLength = curArray.length();
      for (int j = 0; j < (fixImpressionDuplicate ? curLength : curArray.length()); j++) {
        JSONObject curItem = curArray.getJSONObject(j);
        // optString gives "" for a missing field, so two items that both lack id and type count as
        // a match.
        if (StringUtils.equal(curItem.optString("id"), oldItem.optString("id"))
            && StringUtils.equal(curItem.optString("type"), oldItem.optString("type"))) {
          boolean impressionTimeEqual = false;
          if (fixImpressionDuplicate) {
            long impressionTimeCur = curItem.optLong("time");
            long impressionTimeOld = oldItem.optLong("time");
            if (impressionTimeCur != 0 && impressionTimeCur == impressionTimeOld) {
              impressionTimeEqual = true;
            }
          }

          if (!impressionTimeEqual) {
            long duration = curItem.optLong("duration");
            long maxDuration = curItem.optLong("max_duration");
            long oldDur = oldItem.optLong("duration");
            long oldMaxDur = oldItem.optLong("max_duration");
            curItem.put("duration", duration + oldDur);
            // max_duration is written only when one side is positive; when both are 0, the field
            // is left as it was.
            if (maxDuration > 0 || oldMaxDur > 0) {
              maxDuration = Math.max(maxDuration, oldMaxDur);
              curItem.put("max_duration", maxDuration);
            }
          }
          break;
        } else if (j == curArray.length() - 1) {
          curArray.put(oldItem);
          break;
        }
      }
    }
    return curArray;
  }
}
