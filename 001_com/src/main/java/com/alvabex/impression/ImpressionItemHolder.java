package com.alvabex.impression;

/**
 * One shown item of a list, kept by the view that shows it: what the item is, and while it is on
 * screen, since when.
 */
public class ImpressionItemHolder {
  public String id;
  public String type;
  public String extra;
  public int position;
  public String logPb;
  /** The caller's own object for the item; not recorded. */
  public Object data;

  /** Wall-clock ms when the current showing began, 0 while not shown. */
  long resumeTime;
}
