package com.alvabex.android.foundation.network.message;

import com.alvabex.android.foundation.network.Header;

import java.util.ArrayList;
import java.util.List;

/**
 * Headers kept in the order they were added, e.g. the cache headers of a response.
 */
public class HeaderHolder {
    private final List<Header> headers = new ArrayList<>();

    public void addHeader(Header header) {
        headers.add(header);
    }

    /** The first header of that name, compared without case, or null. */
    public Header getFirstHeader(String name) {
        for (Header header : headers) {
            if (name.equalsIgnoreCase(header.getName())) {
                return header;
            }
        }
        return null;
    }
}
