/*
 * Maps ImpressionBatch objects to rows of the tv_impression table, storing key, list type and
 * session id as text and the impressions as a JSON string. The mode given at construction decides
 * which where clause onDelete and onQuery build: either an exact key, list type and session match,
 * or a numeric session-id cutoff. Objects made without a mode keep -1 and set no where clause, as
 * the no-argument constructor does for inserting a list of batches.
 */
package com.alvabex.android.common.businesslib.common.impression.store;

import android.content.ContentValues;
import android.database.Cursor;

import com.alvabex.android.common.businesslib.legacy.webview.JsonUtils2;
import com.alvabex.storage.database.AbsDBTable;
import com.alvabex.storage.database.param.DeleteParam;
import com.alvabex.storage.database.param.QueryParam;

import org.json.JSONArray;

class ImpressionTable extends AbsDBTable {

  // columns
  static final String KEY_NAME = "key_name";
  static final String LIST_TYPE = "list_type";
  static final String SESSION_ID = "session_id";
  static final String EXTRA = "extra";
  static final String IMPRESSION_ARRAY = "impression_array";

  // mode
  static final int MODE_SELECT_TALBES = 1;
  static final int MODE_DELETE_EXPIRED_TALBES = 2;
  static final int MODE_SELECT_LIMIT_TALBES = 3;
  static final int MODE_SELECT_TABLES_FOR_MERGE = 4;

  /**
   * With -1 or any unlisted value, onDelete and onQuery leave the parameters untouched.
   */
  private int mode = -1;

  /**
   * Filter values, held as strings because the columns are VARCHAR.
   */
  public String key;
  public String listType;
  public String sessionId;

  @Override
  protected void onInsert(ContentValues values, Object obj) {
    fillValues(values, (ImpressionBatch) obj);

  }

  @Override
  protected Object onReadDataFromColumn(Cursor cursor) {
    return readImpression(cursor);
  }

  /**
   * Every constructor declares the same five columns; they differ only in the filter fields and
   * mode they set.
   */
  ImpressionTable() {
    super("tv_impression", ImpressionBatch.class, false);
    addColumn(KEY_NAME, "VARCHAR NOT NULL DEFAULT ''");
    addColumn(LIST_TYPE, "VARCHAR NOT NULL DEFAULT ''");
    addColumn(SESSION_ID, "VARCHAR NOT NULL DEFAULT ''");
    addColumn(EXTRA, "TEXT");
    addColumn(IMPRESSION_ARRAY, "VARCHAR NOT NULL DEFAULT ''");
  }

  ImpressionTable(int mode) {
    super("tv_impression", ImpressionBatch.class, false);
    addColumn(KEY_NAME, "VARCHAR NOT NULL DEFAULT ''");
    addColumn(LIST_TYPE, "VARCHAR NOT NULL DEFAULT ''");
    addColumn(SESSION_ID, "VARCHAR NOT NULL DEFAULT ''");
    addColumn(EXTRA, "TEXT");
    addColumn(IMPRESSION_ARRAY, "VARCHAR NOT NULL DEFAULT ''");
    this.mode = mode;
  }

  ImpressionTable(long sessionId, int mode) {
    super("tv_impression", ImpressionBatch.class, false);
    addColumn(KEY_NAME, "VARCHAR NOT NULL DEFAULT ''");
    addColumn(LIST_TYPE, "VARCHAR NOT NULL DEFAULT ''");
    addColumn(SESSION_ID, "VARCHAR NOT NULL DEFAULT ''");
    addColumn(EXTRA, "TEXT");
    addColumn(IMPRESSION_ARRAY, "VARCHAR NOT NULL DEFAULT ''");
    this.sessionId = String.valueOf(sessionId);
    this.mode = mode;
  }

  ImpressionTable(String key, String listType, String sessionId, int mode) {
    super("tv_impression", ImpressionBatch.class, false);
    addColumn(KEY_NAME, "VARCHAR NOT NULL DEFAULT ''");
    addColumn(LIST_TYPE, "VARCHAR NOT NULL DEFAULT ''");
    addColumn(SESSION_ID, "VARCHAR NOT NULL DEFAULT ''");
    addColumn(EXTRA, "TEXT");
    addColumn(IMPRESSION_ARRAY, "VARCHAR NOT NULL DEFAULT ''");
    this.mode = mode;
    this.key = key;
    this.listType = listType;
    this.sessionId = sessionId;
  }

  @Override
  protected void onDelete(DeleteParam p) {
    // MODE_SELECT_TALBES is used only for deletes, with the same three-column match that the merge
    // query uses.
    if (mode == MODE_SELECT_TALBES) {
      p.whereClause = KEY_NAME + "=?" + " AND " +
          LIST_TYPE + " =?" + " AND " +
          SESSION_ID + " =? ";
      p.whereArgs = toArgs(key, listType, sessionId);
    } else if (mode == MODE_DELETE_EXPIRED_TALBES) {
      // Deletes every row whose session_id is at or below the given one, compared as numbers.
      p.whereClause = "CAST(" + SESSION_ID + " AS INTEGER)<=?";
      p.whereArgs = toArgs(sessionId);
    }
  }

  @Override
  protected void onQuery(QueryParam p) {
    if (mode == MODE_SELECT_LIMIT_TALBES) {
      // Session ids are stored as text, so they are cast before comparing. As strings, "10" sorts
      // below "9", but after the cast 10 <= 9 is false, so row "10" is correctly excluded for a
      // cutoff of 9.
      p.selection = "CAST(" + SESSION_ID + " AS INTEGER)<=?";
      p.selectionArgs = toArgs(sessionId);
      // Caps each load at 200 rows.
      p.limit = "200";
    } else if (mode == MODE_SELECT_TABLES_FOR_MERGE) {
      p.selection = KEY_NAME + "=?" + " AND " +
          LIST_TYPE + " =?" + " AND " +
          SESSION_ID + " =? ";
      p.selectionArgs = toArgs(key, listType, sessionId);
    }
  }

  /**
   * listType and sessionId go into text columns, and readImpression parses them back. A null
   * impressions array leaves the impression column out of the values.
   */
  protected void fillValues(ContentValues values, ImpressionBatch obj) {
    values.put(KEY_NAME, obj.key);
    values.put(LIST_TYPE, obj.listType);
    values.put(SESSION_ID, obj.sessionId);
    values.put(EXTRA, obj.extra);
    if (obj.impressions != null) {
      values.put(IMPRESSION_ARRAY, obj.impressions.toString());
    }
  }

  /**
   * Any failure, such as a non-numeric list type or session id, yields null instead of throwing;
   * loadImpressions skips null entries.
   */
  protected ImpressionBatch readImpression(Cursor cursor) {
    try {
      String key = cursor.getString(cursor.getColumnIndex(KEY_NAME));
      int listType = Integer.parseInt(cursor.getString(cursor.getColumnIndex(LIST_TYPE)));
      long session = Long.parseLong(cursor.getString(cursor.getColumnIndex(SESSION_ID)));
      String extra = cursor.getString(cursor.getColumnIndex(EXTRA));
      JSONArray impressionArray = JsonUtils2.parseArray(
          cursor.getString(cursor.getColumnIndex(IMPRESSION_ARRAY)));

      return new ImpressionBatch(key, listType, session, extra, impressionArray);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Copies the arguments into a new array, and null or no arguments give an empty array. A single
   * null argument, as from an unset sessionId, gives a one-element array that holds null.
   */
  public static String[] toArgs(String... args) {
    if (args == null || args.length == 0) {
      return new String[0];
    }
    String[] impressionArgs = new String[args.length];
    System.arraycopy(args, 0, impressionArgs, 0, args.length);
    return impressionArgs;
  }
}
