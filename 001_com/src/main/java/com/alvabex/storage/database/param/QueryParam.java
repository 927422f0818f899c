package com.alvabex.storage.database.param;

/**
 * What a query reads, set by AbsDBTable.onQuery. Null fields leave that part out: no selection
 * reads every row, no limit reads them all.
 */
public class QueryParam {
  /** WHERE clause without the word WHERE, with ? for each of selectionArgs. */
  public String selection;
  public String[] selectionArgs;
  /** LIMIT clause, e.g. "200". */
  public String limit;
}
