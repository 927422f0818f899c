package com.alvabex.impression;

import java.util.List;

/** A list adapter whose shown items can be paused or resumed together. */
public interface IImpressionAdapter {
  /** Holders of the items the list shows now. */
  List<ImpressionItemHolder> getImpressionHolderList();
}
