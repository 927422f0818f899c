package com.alvabex.android.foundation.image;

/**
 * Process-wide holder of the image loader's shared parts: the url filter set at start-up.
 */
public class ImageLoaderRegistry {
    private static final ImageLoaderRegistry instance = new ImageLoaderRegistry();

    private volatile ImageUrlFilter urlFilter;

    public static ImageLoaderRegistry getInstance() {
        return instance;
    }

    /** A later call replaces the filter. */
    public void setUrlFilter(ImageUrlFilter filter) {
        urlFilter = filter;
    }
}
