/*
 * Focusable text button for remote-style focus navigation. Its background shows a rounded bitmap
 * while focused and a translucent rounded rectangle otherwise. Its text is drawn fake-bold only
 * while it has focus.
 */
package com.alvabex.android.tv.update;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.bytedance.common.utility.UIUtils;

public class UpdateButton extends AppCompatTextView {
    public UpdateButton(Context context) {
        this(context, null);
    }

    public UpdateButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors end here. The view is made clickable and focusable so that focus navigation
     * can land on it and a click can fire.
     */
    public UpdateButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        setFocusable(true);
        setBackground(createBackground());
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Bold styling follows focus, so the text is bold only while the focused background is
        // showing.
        if (focused) {
            getPaint().setFakeBoldText(true);
        } else {
            getPaint().setFakeBoldText(false);
        }
    }

    private StateListDrawable createBackground() {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // The ARGB string gives white with a very low alpha, so the unfocused background is barely
        // visible.
        int defaultBackgroundColor = Color.parseColor("#0FFFFFFF");

        RoundedBitmapDrawable bitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(),
                BitmapFactory.decodeResource(getResources(), R.drawable.rounded_focused));
        // Both states use a 6 dp corner radius, so the shape does not change when focus moves.
        bitmapDrawable.setCornerRadius(UIUtils.dip2Px(getContext(), 6));

        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setCornerRadius(UIUtils.dip2Px(getContext(), 6));
        backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        backgroundDrawable.setColor(defaultBackgroundColor);

        // StateListDrawable takes the first matching entry, and the empty state set matches every
        // state. The focused entry must therefore be added before the default one.
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, bitmapDrawable);
        stateListDrawable.addState(new int[]{}, backgroundDrawable);
        return stateListDrawable;
    }
}
