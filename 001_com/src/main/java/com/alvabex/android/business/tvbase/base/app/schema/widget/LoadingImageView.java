/*
 * Draws the pull_loading image spinning about the view's centre: onLayout stores the centre as the
 * pivot, and each onDraw rotates the canvas about it, draws the image, advances the angle and
 * posts another redraw, so the spin continues as long as the view keeps being drawn.
 */
package com.alvabex.android.business.tvbase.base.app.schema.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatImageView;

/**
 * 加载中图标封装类
 */
public class LoadingImageView extends AppCompatImageView {
    private float rotationAngle;

    private float pivotX;
    private float pivotY;

    public LoadingImageView(Context context) {
        super(context);
        this.rotationAngle = 0.0f;
        this.pivotX = 0.0f;
        this.pivotY = 0.0f;
        setImageResource(R.drawable.pull_loading);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int w = right - left;
        int h = bottom - top;
        pivotX = w / 2.0f;
        pivotY = h / 2.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float px = pivotX, py = pivotY;

        int sc = canvas.save();
        canvas.translate(px, py);
        canvas.rotate(rotationAngle);
        canvas.translate(-px, -py);

        super.onDraw(canvas);

        canvas.restoreToCount(sc);
        // Each frame adds about 7.5 degrees, so one full turn takes 48 frames, and the angle wraps
        // after passing 360.
        rotationAngle += 7.4999995f;
        if (rotationAngle > 360.0f) {
            rotationAngle -= 360.0f;
        }

        postInvalidate();
    }

}
