package com.alvabex.hostcommon.proxy.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a method that plugins and the host call; version is the proxy API version the method first appeared in.
 */
@Target(ElementType.METHOD)
public @interface NewProxy {
    int version();
}
