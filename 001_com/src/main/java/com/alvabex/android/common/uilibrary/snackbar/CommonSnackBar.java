package com.alvabex.android.common.uilibrary.snackbar;

import android.support.design.widget.CoordinatorLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alvabex.android.common.uilibrary.R;

/**
 * A message laid over a CoordinatorLayout or a content FrameLayout (the toast look, R.layout.rb)
 * that removes itself after its duration.
 */
public class CommonSnackBar {
    private final ViewGroup parent;
    private final View view;
    private final int duration;
    private final Runnable dismissAction = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private CommonSnackBar(ViewGroup parent, View view, int duration) {
        this.parent = parent;
        this.view = view;
        this.duration = duration;
    }

    /**
     * @param duration milliseconds on screen
     * @param gravity  placement in the container; 0 centres it
     */
    public static CommonSnackBar make(View container, CharSequence text, int duration, int gravity) {
        ViewGroup parent = (ViewGroup) container;
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.rb, parent, false);
        TextView textView = (TextView) view.findViewWithTag("toast_tag");
        textView.setText(text);
        int placement = gravity != 0 ? gravity : Gravity.CENTER;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof CoordinatorLayout.LayoutParams) {
            ((CoordinatorLayout.LayoutParams) params).gravity = placement;
        } else if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = placement;
        }
        return new CommonSnackBar(parent, view, duration);
    }

    /**
     * Margins around the message in pixels, in the order left, top, right, bottom; missing
     * entries stay 0. null leaves them as they are.
     */
    public void setCrossEvent(int[] margins) {
        if (margins == null) {
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(margins.length > 0 ? margins[0] : 0, margins.length > 1 ? margins[1] : 0,
                margins.length > 2 ? margins[2] : 0, margins.length > 3 ? margins[3] : 0);
    }

    public View getView() {
        return view;
    }

    public void show() {
        if (view.getParent() == null) {
            parent.addView(view);
        }
        view.removeCallbacks(dismissAction);
        view.postDelayed(dismissAction, duration);
    }

    public boolean isShown() {
        return view.getParent() != null && view.isShown();
    }

    public void dismiss() {
        view.removeCallbacks(dismissAction);
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
