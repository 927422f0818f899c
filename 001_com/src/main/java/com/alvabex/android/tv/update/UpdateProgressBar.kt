/*
 * Draws a horizontal update progress bar: a rounded gray track across the full view, with a
 * rounded gradient fill on top. The fill width is mWidth / mMaxProgress × progress. Setting
 * progress redraws only when the value changes. onMeasure and onSizeChanged keep mWidth and
 * mHeight current for onDraw, and the one Paint is reconfigured before each of the two shapes.
 */
package com.alvabex.android.tv.update

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import com.alvabex.android.tv.R

class UpdateProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(context, attrs, defStyle) {
    /**
     * 画笔
     */
    private val mPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)

    /**
     * 进度条的矩形区域
     */
    private val mRectF: RectF = RectF()

    /**
     * View的宽度
     */
    private var mWidth = 0f

    /**
     * View的高度
     */
    private var mHeight = 0f

    /**
     * 最大进度
     */
    private var mMaxProgress = 100f
    /**
     * Rebuilt on every draw to span the current fill width. The field only holds the latest one.
     */
    private var mGradientShader: Shader? = null

    /**
     * 当前进度
     */
    var progress = 0f
        set(progress) {
            if (field == progress) {
                return
            }
            field = progress
            invalidate()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Under wrap_content, resolveSize falls back to the suggested minimum size, which can be
        // 0.
        setMeasuredDimension(
            resolveSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(suggestedMinimumHeight, heightMeasureSpec)
        )
        mWidth = measuredWidth.toFloat()
        mHeight = measuredHeight.toFloat()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        mWidth = w.toFloat()
        mHeight = h.toFloat()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // 进度所占宽度
        val progressWidth = mWidth / mMaxProgress * progress
        drawTotalLine(canvas)
        drawProgressLine(canvas, progressWidth)
    }

    private fun drawTotalLine(canvas: Canvas) {
        // 画底部的灰色背景
        mPaint.shader = null
        mPaint.color = getResColor(R.color.update_light_gray)
        // Sets left, top, right and bottom to cover the whole view. A corner radius of half the
        // height rounds the ends into a pill shape.
        mRectF[0F, 0F, mWidth] = mHeight
        canvas.drawRoundRect(mRectF, mHeight / 2, mHeight / 2, mPaint)
    }

    private fun drawProgressLine(canvas: Canvas, progressWidth: Float) {
        // Clears the gray color and any leftover settings before the gradient is applied.
        resetPaint()
        // 渐变色
        mGradientShader = LinearGradient(
            0F, 0F, progressWidth, 0F, intArrayOf(
                getResColor(R.color.update_colour_blue),
                getResColor(R.color.update_colour_orange),
                getResColor(R.color.update_colour_red),
                getResColor(R.color.update_colour_purple)
            ), null, Shader.TileMode.CLAMP
        )
        mPaint.shader = mGradientShader
        mRectF[0F, 0F, progressWidth] = mHeight
        canvas.drawRoundRect(mRectF, mHeight / 2, mHeight / 2, mPaint)
    }

    private fun resetPaint() {
        mPaint.reset()
        mPaint.isDither = true
        mPaint.isAntiAlias = true
        mPaint.strokeWidth = 0f
        mPaint.style = Paint.Style.FILL
    }

    /**
     * Does not redraw, so a new maximum shows at the next draw.
     */
    fun setMaxProgress(maxProgress: Float) {
        mMaxProgress = maxProgress
    }

    private fun getResColor(colorId: Int): Int {
        // Resolves the color against this view's context on every call, so theme-dependent colors
        // follow the current context.
        return ContextCompat.getColor(context, colorId)
    }
}
