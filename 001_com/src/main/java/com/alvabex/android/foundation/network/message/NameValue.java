package com.alvabex.android.foundation.network.message;

/**
 * A name and value pair, as header lists and form params are given.
 */
public interface NameValue {
    String getName();

    String getValue();
}
