package com.alvabex.android.privacy

import android.graphics.Bitmap
import android.graphics.Matrix

object BitmapCropper {

  @JvmStatic
  fun centerCropBitmap(source: Bitmap, frameWidth: Int, targetHeight: Int): Bitmap {
    // The same size returns the source instance itself, not a copy.
    if (frameWidth == source.width && targetHeight == source.height) {
      return source
    }

    var scale: Float

    val matrix = Matrix()
    // This uses integer division, and frameWidth and targetHeight must be non-zero. Example:
    // source 1000x500 with frame 400x300 gives 500*400/300 = 666. The crop is 666x500 from the
    // centre, scaled by 0.6.
    var candidateWidth = source.height * frameWidth / targetHeight

    if (candidateWidth <= source.width) {
      scale = targetHeight.toFloat() / source.height.toFloat()
      matrix.postScale(scale, scale)

      return Bitmap.createBitmap(source, (source.width - candidateWidth) / 2, 0, candidateWidth, source.height, matrix, false)
    }

    val candidateHeight = source.width * targetHeight / frameWidth
    if (candidateHeight <= source.height) {
      scale = frameWidth.toFloat() / source.width.toFloat()
      matrix.postScale(scale, scale)

      return Bitmap.createBitmap(source, 0, (source.height - candidateHeight) / 2, source.width, candidateHeight, matrix, false)
    }

    // This is reached only when neither crop fits. The bitmap is stretched, so the aspect ratio is
    // not kept.
    return Bitmap.createScaledBitmap(source, frameWidth, targetHeight, false)
  }

}
