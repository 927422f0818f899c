/*
 * Loads two fixed drawable resources and returns each only when it is a BitmapDrawable wider than
 * one pixel; a missing, non-bitmap or 1-pixel image gives null, so callers must handle null.
 */
package com.alvabex.android.common.businesslib.common.misc;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.alvabex.android.common.businesslib.common.app.BaseApplication;

public class DefaultDrawables {

  public static Drawable getPlaceholderDrawable() {
    final Drawable d =
        BaseApplication.getInst().getContext().getResources().getDrawable(2130837650);
    if (d != null && d instanceof BitmapDrawable) {
      if (((BitmapDrawable) d).getIntrinsicWidth() > 1) {
        return d;
      }
    }
    return null;
  }

  public static Drawable getFallbackDrawable() {
    final Drawable d =
        BaseApplication.getInst().getContext().getResources().getDrawable(2130837649);
    if (d != null && d instanceof BitmapDrawable) {
      if (((BitmapDrawable) d).getIntrinsicWidth() > 1) {
        return d;
      }
    }
    return null;
  }
}
