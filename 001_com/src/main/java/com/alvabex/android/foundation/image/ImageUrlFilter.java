package com.alvabex.android.foundation.image;

/**
 * Decides which urls the image loader takes.
 */
public interface ImageUrlFilter {
    boolean accept(String url);
}
