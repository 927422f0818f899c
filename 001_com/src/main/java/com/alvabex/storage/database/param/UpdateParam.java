package com.alvabex.storage.database.param;

/** Which rows an update changes, set by AbsDBTable.onUpdate. */
public class UpdateParam {
  /** WHERE clause without the word WHERE, with ? for each of whereArgs. */
  public String whereClause;
  public String[] whereArgs;
}
