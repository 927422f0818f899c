/*
 * Builds focus-aware backgrounds for TvAutoScaleTextView2 buttons and records the user's privacy
 * agreement. Each StateListDrawable shows a RoundDrawable over a cached bitmap when focused and a
 * ShapeFactory shape otherwise. The focus variant also adds a stroke to the normal shape. The
 * default-argument builders all share the one bitmap held in cachedBitmap.
 */
package com.alvabex.android.privacy

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.support.v4.content.ContextCompat
import com.bytedance.common.utility.UIUtils
import com.alvabex.android.common.businesslib.common.app.BaseApplication
import com.alvabex.android.common.commonbase.hooks.MainThreadHandler
import com.alvabex.android.tv.R
import com.alvabex.hostcommon.proxy.utils.HostApplicationUtils
import com.pluto.Pluto

object PrivacyDrawables {

    /**
     * Decoded lazily and decoded again after it has been recycled, so callers must not rely on a
     * single instance lasting.
     */
    private var cachedBitmap: Bitmap? = null

    /**
     * Differs from applyNormalStyle only in using the stroked normal shape. The 6dp radius is
     * converted to pixels for the current display.
     */
    fun applyFocusStyle(view: TvAutoScaleTextView2?, text: String?) {
        view?.text = text
        view?.background = buildFocusStateDrawable(
          UIUtils.dip2Px(BaseApplication.getInst(), 6f),
          strokeColor = ContextCompat.getColor(BaseApplication.getInst(), 2131624037)
        )
        view?.isActivateAni = false
        view?.setIgnoreAni(true)
        view?.isFocusBold = true
    }

    fun applyNormalStyle(view: TvAutoScaleTextView2?, text: String?) {
        view?.text = text
        view?.background = buildStateDrawable(
          UIUtils.dip2Px(BaseApplication.getInst(), 6f),
          strokeColor = ContextCompat.getColor(BaseApplication.getInst(), 2131624037)
        )
        view?.isActivateAni = false
        view?.setIgnoreAni(true)
        view?.isFocusBold = true
    }

    fun buildFocusStateDrawable(
      radius: Float = BaseApplication.getInst().resources.getDimension(2131099802),
      style: CornerStyle = CornerStyle.SquareCorners,
      innerColor: Int = ContextCompat.getColor(BaseApplication.getInst(), 2131624067),
      strokeColor: Int = ContextCompat.getColor(BaseApplication.getInst(), 2131624037),
      bitmap: Bitmap? = getCachedBitmap()
    ): StateListDrawable {
        // The focused layer draws the bitmap with the given corner radius and style.
        val shader =
            RoundDrawable(bitmap).apply { setCornerRadius(radius, style) }
        val shape =
            ShapeFactory.createShape(style.styleIndex, innerColor, radius.toInt()).apply {
                // A strokeColor of 0 means no border. The width comes from a dimension resource
                // converted to whole pixels.
                if (strokeColor != 0) {
                    setStroke(
                        BaseApplication.getInst().resources.getDimension(2131099801).toInt(),
                        strokeColor
                    )
                }
            }
        // Focus is added before normal because StateListDrawable uses the first matching entry.
        // The normal entry's empty state set matches every state, so reversing the order would
        // hide the focused look.
        return StateListDrawable().addFocusAndNormal(shader, shape)
    }

    fun buildStateDrawable(
      radius: Float = BaseApplication.getInst().resources.getDimension(2131099802),
      style: CornerStyle = CornerStyle.SquareCorners,
      innerColor: Int = ContextCompat.getColor(BaseApplication.getInst(), 2131624067),
      strokeColor: Int = ContextCompat.getColor(BaseApplication.getInst(), 2131624037),
      bitmap: Bitmap? = getCachedBitmap()
    ): StateListDrawable {
        val shader =
            RoundDrawable(bitmap).apply { setCornerRadius(radius, style) }
        val shape =
            ShapeFactory.createShape(style.styleIndex, innerColor, radius.toInt())

        return StateListDrawable().addFocusAndNormal(shader, shape)
    }

    /**
     * BottomRightCorner and BottomRightArc share index 8, so ShapeFactory receives the same value
     * for both.
     */
    sealed class CornerStyle(val styleIndex: Int) {
        object TopCorners : CornerStyle(1)
        object BottomCorners : CornerStyle(2)
        object LeftCorners : CornerStyle(3)
        object RightCorners : CornerStyle(4)
        object TopLeftCorner : CornerStyle(5)
        object TopRightCorner : CornerStyle(6)
        object BottomLeftCorner : CornerStyle(7)
        object BottomRightCorner : CornerStyle(8)
        object BottomRightArc : CornerStyle(8)
        object AllCorners : CornerStyle(9)
        object SquareCorners : CornerStyle(0)
    }

    /**
     * Every drawable built with the default bitmap argument gets this same instance.
     */
    fun getCachedBitmap() : Bitmap? {
        if (cachedBitmap == null || cachedBitmap?.isRecycled == true) {
            cachedBitmap = BitmapFactory.decodeResource(
                BaseApplication.getInst().resources,
                R.drawable.tab_background_select
            )
        }
        return cachedBitmap
    }

    fun StateListDrawable.addFocusAndNormal(
      focus: Drawable,
      normal: Drawable
    ): StateListDrawable {
        addFocusedState(focus)
        addNormalState(normal)
        return this
    }

    fun StateListDrawable.addFocusedState(focused: Drawable): StateListDrawable {
        addState(intArrayOf(android.R.attr.state_focused), focused)
        return this
    }

    fun StateListDrawable.addNormalState(normal: Drawable): StateListDrawable {
        addState(intArrayOf(), normal)
        return this
    }

    /**
     * Writes agreement_confirm = true to both the "default_settings" and "user_privacy_dialog"
     * files using commit, which blocks until each write finishes. The host is notified afterwards,
     * and a failure there is ignored once the flags are saved.
     */
    fun markPrivacyAgreed() {
        val sharedPrizePrefs = Pluto.getSharedPreferences(MainThreadHandler.getContext(),
          "default_settings", Context.MODE_PRIVATE)
        val editor = sharedPrizePrefs.edit()
        val userAgreementEditor = Pluto.getSharedPreferences(MainThreadHandler.getContext(),
          "user_privacy_dialog", Context.MODE_PRIVATE).edit()
        editor.putBoolean("agreement_confirm", true).commit()
        userAgreementEditor.putBoolean("agreement_confirm", true).commit()
        try {
            HostApplicationUtils.notifyPrivacyIsOK(true)
        } catch (t: Throwable) {
        }
    }

    /**
     * Fetches the cached bitmap at call time and passes it to the full overload.
     */
    fun buildFocusStateDrawable(
      radius: Float,
      style: CornerStyle,
      innerColor: Int,
      strokeColor: Int
    ): StateListDrawable {
        return buildFocusStateDrawable(radius, style, innerColor, strokeColor, getCachedBitmap())
    }

}
