package com.alvabex.android.foundation.network;

/**
 * One HTTP header, name and raw value; getElements splits the value into its comma-separated
 * elements, each with its ";"-separated parameters.
 */
public interface Header {
    String getName();

    String getValue();

    HeaderElement[] getElements();
}
