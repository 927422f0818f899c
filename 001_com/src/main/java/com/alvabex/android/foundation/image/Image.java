package com.alvabex.android.foundation.image;

import java.util.List;

/**
 * An image as feed data gives it: a url, or a list of urls to try in order, or a local uri.
 */
public class Image {
    public String url;
    public String local_uri;
    public List<UrlItem> url_list;

    public static class UrlItem {
        public String url;
    }
}
