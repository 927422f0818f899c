/*
 * Holds a fixed name and value; the value may be null, which ParamEncoder writes as the name
 * alone.
 */
package com.alvabex.android.foundation.network.message;

/**
 * A url query or form param.
 */
public class Param implements NameValue {
    private final String name;
    private final String value;

    public Param(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }
}
