package com.alvabex.jupiter;

import java.io.UnsupportedEncodingException;

/**
 * Plain conversions between bytes and Strings.
 */
public class StringCodec {

    /**
     * Decodes with the platform charset (UTF-8 on Android).
     */
    public static String decode(byte[] bytes) {
        return new String(bytes);
    }

    public static String decode(byte[] bytes, int offset, int length, String charsetName)
            throws UnsupportedEncodingException {
        return new String(bytes, offset, length, charsetName);
    }

    /**
     * Renders bytes as text with the platform charset, e.g. a UTF-8 request body for a log line.
     */
    public static String encode(byte[] bytes) {
        return new String(bytes);
    }
}
