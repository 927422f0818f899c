package com.alvabex.android.privacy

import android.view.MotionEvent

/**
 * Touch input for the TV key layouts, fed by GestureHelper's detector. Each call returns true
 * when it consumed the event.
 */
interface GestureListener {

  fun onSingleTap(): Boolean

  /**
   * direction as GestureHelper.getScrollDirection gives it: 0/1 mainly horizontal, 3/2 mainly
   * vertical.
   */
  fun onScrollDirection(event: MotionEvent, direction: Int): Boolean

  fun onDown(event: MotionEvent): Boolean

  /**
   * The finger left the screen; a true return keeps the ACTION_UP from the detector and children.
   */
  fun onTouchUp(event: MotionEvent): Boolean
}
