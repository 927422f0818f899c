/*
 * Draws a bitmap center-cropped to the drawable's bounds and clipped to a rounded rectangle with
 * per-corner radii. The setCornerRadius overloads fill an eight-value radii array (x and y per
 * corner, clockwise from top-left, as Path.addRoundRect expects) and rebuild the path;
 * onBoundsChange rebuilds the path for the new rectangle, crops the bitmap and installs it as a
 * clamped BitmapShader. draw fills the path with that paint, so nothing appears before non-empty
 * bounds arrive.
 */
package com.alvabex.android.privacy

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import com.alvabex.android.privacy.PrivacyDrawables.CornerStyle

class RoundDrawable(private val bitmap: Bitmap?) : Drawable() {

    /**
     * One cropped bitmap and its size are held for all instances.
     */
    companion object {
        private var sBitmap: Bitmap? = null
        private var sShader: Bitmap? = null
        private var sBoundsWidth = 0
        private var sBoundsHeight = 0
    }

    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        .apply { style = Paint.Style.FILL }
    private val mDstRectF = RectF()
    private val mPath = Path()

    /**
     * Path.addRoundRect needs eight values, so a radius must be set before the first non-empty
     * bounds arrive.
     */
    private var radii = floatArrayOf()

    fun setCornerRadius(topLeft: Float = 0F, topRight: Float = 0F, bottomLeft: Float = 0F, bottomRight: Float = 0F){
        // Bottom-right comes before bottom-left because the array runs clockwise.
        this.radii = floatArrayOf(topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft)
    }

    fun setCornerRadius(radius: Float, style: CornerStyle = CornerStyle.SquareCorners) {
        // Example: TopCorners with radius 8 gives 8 for the first four values and 0 for the last
        // four.
        this.radii = when (style) {
            is CornerStyle.TopCorners -> floatArrayOf(radius, radius, radius, radius, 0F, 0F, 0F, 0F)
            is CornerStyle.BottomCorners -> floatArrayOf(0F, 0F, 0F, 0F, radius, radius, radius, radius)
            is CornerStyle.LeftCorners -> floatArrayOf(radius, radius, 0F, 0F, 0F, 0F, radius, radius)
            is CornerStyle.RightCorners -> floatArrayOf(0F, 0F, radius, radius, radius, radius, 0F, 0F)
            is CornerStyle.TopRightCorner -> floatArrayOf(0F, 0F, radius, radius, 0F, 0F, 0F, 0F)
            is CornerStyle.BottomLeftCorner -> floatArrayOf(0F, 0F, 0F, 0F, 0F, 0F, radius, radius)
            is CornerStyle.BottomRightCorner -> floatArrayOf(0F, 0F, 0F, 0F, radius, radius, 0F, 0F)
            is CornerStyle.BottomRightArc -> floatArrayOf(0F, 0F, 0F, 0F, radius, radius, 0F, 0F)
            is CornerStyle.TopLeftCorner -> floatArrayOf(radius, radius, 0F, 0F, 0F, 0F, 0F, 0F)
            else -> FloatArray(8) { radius }
        }
        // Rebuilding here lets a radius change after layout take effect on the current bounds.
        mPath.reset()
        mPath.addRoundRect(mDstRectF, radii, Path.Direction.CW)
    }

    override fun onBoundsChange(bounds: Rect?) {
        super.onBoundsChange(bounds)
        // Null or empty bounds keep the previous path and shader.
        if (bounds?.isEmpty != false) return
        mDstRectF.set(bounds)
        mPath.reset()
        mPath.addRoundRect(mDstRectF, radii, Path.Direction.CW)
        // The cropped bitmap is shared by all instances and reused while the bounds stay the same.
        val isBitmapCached = sBitmap != null && sShader != null && sBitmap?.isRecycled == false
                && sShader?.isRecycled == false && sBoundsWidth == bounds.width() && sBoundsHeight == bounds.height()
        // Example: two drawables at 300x200 reuse one crop; a third at 400x200 re-crops and
        // replaces the cached crop for every instance.
        if (isBitmapCached.not()) {
            sBitmap = bitmap
            sBitmap?.let {
                sShader = BitmapCropper.centerCropBitmap(it, bounds.width(), bounds.height())
                sBoundsWidth = bounds.width()
                sBoundsHeight = bounds.height()
            }
        }
        sShader?.let {
            mPaint.shader = BitmapShader(it, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
    }

    override fun draw(canvas: Canvas) {
        if (mPath.isEmpty) return
        canvas.drawPath(mPath, mPaint)
    }

    /**
     * Alpha goes through the paint, and invalidateSelf asks the host to redraw.
     */
    override fun setAlpha(alpha: Int) {
        mPaint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {

    }

    /**
     * Reported as translucent because the clipped corners leave transparent pixels.
     */
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
