package com.alvabex.storage.database.param;

/** Which rows a delete removes, set by AbsDBTable.onDelete. A null whereClause removes every row. */
public class DeleteParam {
  /** WHERE clause without the word WHERE, with ? for each of whereArgs. */
  public String whereClause;
  public String[] whereArgs;
}
