package com.alvabex.android.foundation.network;

/**
 * One ";"-separated parameter of a header element, e.g. charset=utf-8.
 */
public class HeaderParam {
    private final String name;
    private final String value;

    public HeaderParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /** Null when the parameter has no "="; surrounding quotes are removed. */
    public String getValue() {
        return value;
    }
}
