package com.alvabex.android.foundation.image.options;

import android.net.Uri;

import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;

/**
 * The app's image cache keys: like Fresco's default, but an http url is keyed as its https form, so
 * an image fetched again over http while the https downgrade is on (NetHostUtils.shouldUseHttp)
 * hits the entry its https fetch left.
 */
public class ImageCacheOptions extends DefaultCacheKeyFactory {
    private static final ImageCacheOptions DEFAULT = new ImageCacheOptions();

    public static ImageCacheOptions getDefault() {
        return DEFAULT;
    }

    @Override
    protected Uri getCacheKeySourceUri(Uri sourceUri) {
        if ("http".equals(sourceUri.getScheme())) {
            return sourceUri.buildUpon().scheme("https").build();
        }
        return sourceUri;
    }
}
