/*
 * Turns GestureDetector callbacks into GestureListener calls, mapping scroll distances to a
 * direction code.
 */
package com.alvabex.android.privacy

import android.view.GestureDetector
import android.view.MotionEvent

object GestureHelper {

  @JvmStatic
  fun createGestureDetector(gestureListener: GestureListener): GestureDetector {
    // The detector is built with a null context.
    return GestureDetector(null, object : GestureDetector.SimpleOnGestureListener() {

      override fun onSingleTapUp(e: MotionEvent): Boolean {
        return gestureListener.onSingleTap()
      }

      override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
      ): Boolean {
        // The direction is taken from the latest step's distances, not from the whole movement
        // since e1.
        return gestureListener.onScrollDirection(e2, getScrollDirection(distanceX, distanceY))
      }

      override fun onDown(e: MotionEvent): Boolean {
        return gestureListener.onDown(e)
      }
    })
  }

  // 0/1: mainly horizontal (x >= 0 / x < 0), 3/2: mainly vertical (y >= 0 / y < 0)
  @JvmStatic
  fun getScrollDirection(distanceX: Float, distanceY: Float): Int {
    // When the two magnitudes are equal, the scroll counts as horizontal.
    if (Math.abs(distanceX) < Math.abs(distanceY)) {
      return if (distanceY >= 0) {
        3
      } else {
        2
      }
    }
    if (distanceX >= 0) {
      return 0
    }
    return 1
  }

}
