package com.alvabex.android.foundation.network;

/**
 * One comma-separated element of a header value, e.g. "max-age=60" (name max-age, value 60) or
 * "text/html; charset=utf-8" (name text/html, no value, one parameter).
 */
public class HeaderElement {
    private final String name;
    private final String value;
    private final HeaderParam[] parameters;

    public HeaderElement(String name, String value, HeaderParam[] parameters) {
        this.name = name;
        this.value = value;
        this.parameters = parameters;
    }

    public String getName() {
        return name;
    }

    /** Null when the element has no "=". */
    public String getValue() {
        return value;
    }

    public HeaderParam[] getParameters() {
        return parameters;
    }
}
