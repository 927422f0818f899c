/*
 * RelativeLayout that adds TV input hooks: a key listener may consume key events before normal
 * dispatch, a focus interceptor may swallow requestFocus calls, and a gesture listener drives a
 * GestureDetector created on demand. The descendant that last took focus is kept in mView.
 */
package com.alvabex.android.privacy

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout

open class TvKeyEventRelativeLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RelativeLayout(context, attrs, defStyle) {

    /**
     * Set from requestChildFocus before the parent handles it.
     */
    protected var mView: View? = null
    private var dispatchListener: KeyEventListener? = null
    private var commonGestureListener: GestureListener? = null
    private var gestureDetector: GestureDetector? = null
    private var interceptListener: FocusInterceptor? = null

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // When the listener returns true, the default key dispatch never runs.
        return dispatchListener?.let {
            it.onKeyEvent(event) || super.dispatchKeyEvent(event)
        } ?: super.dispatchKeyEvent(event)
    }

    /**
     * 设置KeyEvent分发监听
     */
    fun setOnDispatchKeyEvent(dispatchKeyEvent: KeyEventListener) {
        this.dispatchListener = dispatchKeyEvent
    }

    override fun requestChildFocus(child: View?, focused: View?) {
        mView = focused
        super.requestChildFocus(child, focused)
    }

    /**
     * Shares its field with the property below; whichever runs last wins.
     */
    fun setInterceptRequestFocusListener(listener: FocusInterceptor?) {
        this.interceptListener = listener
    }

    @Suppress("unused", "ConflictsWithJavaModifier")
    var mInterceptRequestFocusListener: FocusInterceptor?
        get() = interceptListener
        set(value) {
            interceptListener = value
        }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        commonGestureListener?.let { listener ->
            if (gestureDetector == null) {
                // Created lazily and reset to null whenever a different gesture listener is set.
                gestureDetector = GestureHelper.createGestureDetector(listener)
            }
            // An up event claimed by onTouchUp is consumed here and never reaches the detector or
            // children.
            if (event.action == MotionEvent.ACTION_UP &&
                commonGestureListener?.onTouchUp(event) == true
            ) {
                return true
            }
            // Children get the event only when the detector does not consume it.
            return gestureDetector?.onTouchEvent(event) == true || super.dispatchTouchEvent(event)
        }
        return super.dispatchTouchEvent(event)
    }

    fun setCommonGestureListener(listener: GestureListener) {
        // Re-setting the same listener keeps the current detector.
        if (listener == commonGestureListener) return
        commonGestureListener = listener
        gestureDetector = null
    }

    override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        // Returning true claims success without moving focus.
        if (interceptListener?.shouldInterceptFocus() == true) {
            return true
        }
        return super.requestFocus(direction, previouslyFocusedRect)
    }

    interface KeyEventListener {
        fun onKeyEvent(event: KeyEvent): Boolean
    }

    interface FocusInterceptor {
        fun shouldInterceptFocus(): Boolean
    }
}
