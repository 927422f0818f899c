/*
 * Fluent builder that collects key/value parameters in call order and appends them to an optional
 * base URL, encoded by ParamEncoder as UTF-8. Numeric values become strings through String.valueOf
 * before they are stored. Because build never clears the list, it can be called repeatedly and
 * gives the same result each time.
 */
package com.alvabex.hostcommon.proxy.utils;

import com.alvabex.android.foundation.network.client.util.ParamEncoder;
import com.alvabex.android.foundation.network.message.Param;

import java.util.ArrayList;
import java.util.List;

public class UrlBuilder {

    /**
     * Entries keep their insertion order, and a repeated key is kept as a separate entry rather
     * than replacing the earlier one.
     */
    private final List<Param> mList = new ArrayList<Param>();
    private String mUrl = null;

    public UrlBuilder() {
    }

    public UrlBuilder(String url) {
        mUrl = url;
    }

    @NewProxy(version = 313)
    public UrlBuilder setUrl(String url) {
        mUrl = url;
        return this;
    }

    @NewProxy(version = 313)
    public String getUrl() {
        return this.mUrl;
    }

    @NewProxy(version = 313)
    public UrlBuilder addParam(String key, int value) {
        mList.add(new Param(key, String.valueOf(value)));
        return this;
    }

    @NewProxy(version = 313)
    public UrlBuilder addParam(String key, long value) {
        mList.add(new Param(key, String.valueOf(value)));
        return this;
    }

    @NewProxy(version = 313)
    public UrlBuilder addParam(String key, double value) {
        mList.add(new Param(key, String.valueOf(value)));
        return this;
    }

    @NewProxy(version = 313)
    public UrlBuilder addParam(String key, String value) {
        mList.add(new Param(key, value));
        return this;
    }

    @NewProxy(version = 313)
    public String build() {
        // With no parameters the base URL is returned untouched, and it may be null.
        if (mList.isEmpty()) {
            return mUrl;
        }
        String params = ParamEncoder.encode(this.mList, "UTF-8");
        // With a null or empty base, the encoded parameter string alone is returned.
        if (mUrl == null || mUrl.length() == 0) {
            return params;
        }
        // A '?' anywhere in the base means a query already exists, so the encoded parameters
        // follow '&'; otherwise '?' starts the query.
        if (mUrl.indexOf('?') >= 0) {
            return mUrl + '&' + params;
        } else {
            return mUrl + '?' + params;
        }
    }

    @NewProxy(version = 313)
    @Override
    public String toString() {
        return build();
    }

}
