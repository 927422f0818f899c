/*
 * Tap and swipe are the two input kinds this sealed type allows.
 */
package com.alvabex.android.privacy

sealed class InputAction {
  object TapAction : InputAction()
  object SwipeAction : InputAction()
}
