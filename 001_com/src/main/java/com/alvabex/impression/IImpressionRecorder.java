package com.alvabex.impression;

/** Records how long the items of one list are shown. */
public interface IImpressionRecorder {
  /** The item left the screen: the time since resumeImpression is recorded. */
  void pauseImpression(ImpressionItemHolder holder);

  /** The item came on screen. */
  void resumeImpression(ImpressionItemHolder holder);

  /**
   * Records at once an item the caller timed itself, shown for time ms. listType and keyName are
   * those the recorder was taken for; the item is recorded under the recorder's own.
   */
  void resumeImpression(int listType, String keyName, String id, String type, long time, String extra,
      int position, String logPb, Object data);

  void pauseAllImpression(IImpressionAdapter adapter);

  void resumeAllImpression(IImpressionAdapter adapter);
}
