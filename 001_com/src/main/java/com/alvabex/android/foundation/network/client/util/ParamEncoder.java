package com.alvabex.android.foundation.network.client.util;

import com.alvabex.android.foundation.network.message.Param;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Encodes params as a query string, "a=1&b=x+y": names and values are form-encoded in the given
 * charset, in list order; a param with a null value is written as its name alone.
 */
public class ParamEncoder {

    public static String encode(List<Param> params, String charset) {
        StringBuilder sb = new StringBuilder();
        for (Param param : params) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encodePart(param.getName(), charset));
            if (param.getValue() != null) {
                sb.append('=').append(encodePart(param.getValue(), charset));
            }
        }
        return sb.toString();
    }

    private static String encodePart(String text, String charset) {
        try {
            return URLEncoder.encode(text, charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
