package com.alvabex.android.privacy

import android.graphics.drawable.GradientDrawable

/**
 * Solid rectangles whose rounded corners follow PrivacyDrawables.CornerStyle.styleIndex.
 */
object ShapeFactory {

  fun createShape(styleIndex: Int, color: Int, radius: Int): GradientDrawable {
    val r = radius.toFloat()
    // Pairs in GradientDrawable order: top-left, top-right, bottom-right, bottom-left.
    val radii = when (styleIndex) {
      1 -> floatArrayOf(r, r, r, r, 0F, 0F, 0F, 0F)
      2 -> floatArrayOf(0F, 0F, 0F, 0F, r, r, r, r)
      3 -> floatArrayOf(r, r, 0F, 0F, 0F, 0F, r, r)
      4 -> floatArrayOf(0F, 0F, r, r, r, r, 0F, 0F)
      5 -> floatArrayOf(r, r, 0F, 0F, 0F, 0F, 0F, 0F)
      6 -> floatArrayOf(0F, 0F, r, r, 0F, 0F, 0F, 0F)
      7 -> floatArrayOf(0F, 0F, 0F, 0F, 0F, 0F, r, r)
      8 -> floatArrayOf(0F, 0F, 0F, 0F, r, r, 0F, 0F)
      // SquareCorners (0) and AllCorners (9) round every corner, as RoundDrawable does.
      else -> FloatArray(8) { r }
    }
    return GradientDrawable().apply {
      shape = GradientDrawable.RECTANGLE
      setColor(color)
      cornerRadii = radii
    }
  }
}
