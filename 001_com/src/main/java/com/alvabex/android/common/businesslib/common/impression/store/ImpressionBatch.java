/*
 * Holds one group of impressions for a list key, list type and session, passed between the
 * recorders, the request JSON and the tv_impression table. isValid accepts a batch only when it
 * has a non-empty key and a non-empty impression array.
 */
package com.alvabex.android.common.businesslib.common.impression.store;

import com.bytedance.common.utility.StringUtils;
import com.alvabex.storage.database.DBData;

import org.json.JSONArray;

@DBData
public final class ImpressionBatch {
  public String key;
  public int listType;
  public long sessionId;
  public String extra;
  public JSONArray impressions;

  public ImpressionBatch() {
  }

  public ImpressionBatch(String key, int listType, long sessionId, String extra, JSONArray impressions) {
    this.key = key;
    this.listType = listType;
    this.sessionId = sessionId;
    this.extra = extra;
    this.impressions = impressions;
  }

  public boolean isValid() {
    return !StringUtils.isEmpty(key) && impressions != null && impressions.length() > 0;
  }
}
