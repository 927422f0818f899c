/*
 * Makes the image loader accept only URLs that HttpUtils.isHttpUrl approves, by registering one
 * shared filter instance with ImageLoaderRegistry.
 */
package com.alvabex.android.common.businesslib.legacy.image;

import com.alvabex.android.common.businesslib.common.misc.HttpUtils;
import com.alvabex.android.foundation.image.ImageLoaderRegistry;
import com.alvabex.android.foundation.image.ImageUrlFilter;

public class ImageCacheRegistrar implements ImageUrlFilter {

    private static ImageCacheRegistrar instance = new ImageCacheRegistrar();

    /**
     * Calling this again registers the same instance again.
     */
    public static void register() {
        ImageLoaderRegistry.getInstance().setUrlFilter(instance);
    }

    @Override
    public boolean accept(String url) {
        return HttpUtils.isHttpUrl(url);
    }
}
