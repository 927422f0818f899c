package com.alvabex.android.privacy

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

/**
 * A focusable TV text button that grows a little while focused and can turn bold with focus.
 */
open class TvAutoScaleTextView2 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * Whether focus changes the scale at all.
     */
    var isActivateAni = true

    /**
     * Whether the text is bold while the view has focus.
     */
    var isFocusBold = false

    private var ignoreAni = false

    /**
     * With true the scale is set at once instead of animated.
     */
    fun setIgnoreAni(ignore: Boolean) {
        ignoreAni = ignore
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        if (isFocusBold) {
            paint.isFakeBoldText = focused
            invalidate()
        }
        if (isActivateAni) {
            val scale = if (focused) FOCUS_SCALE else 1f
            if (ignoreAni) {
                scaleX = scale
                scaleY = scale
            } else {
                animate().scaleX(scale).scaleY(scale).setDuration(200).start()
            }
        }
    }

    companion object {
        private const val FOCUS_SCALE = 1.1f
    }
}
