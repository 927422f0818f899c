/* Stand-in for the outside SDK class com.facebook.imagepipeline.common.ImageDecodeBitmapConfigStrategy (a global hook of the vendor's Fresco build that picks the bitmap config per decoded image); only the members this project uses. Stock Fresco 1.13 has no such hook: the strategy is only kept, and its decoders do not ask it. */
package com.facebook.imagepipeline.common;

import android.graphics.Bitmap;

import com.facebook.imageformat.ImageFormat;

public abstract class ImageDecodeBitmapConfigStrategy {
    private static volatile ImageDecodeBitmapConfigStrategy strategy;

    public static void setStrategy(ImageDecodeBitmapConfigStrategy s) {
        strategy = s;
    }

    /** The config for an image of this format, given whether it has an alpha channel. */
    public abstract Bitmap.Config getBitmapConfig(boolean hasAlpha, ImageFormat imageFormat);
}
