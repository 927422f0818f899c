package com.alvabex.jupiter;

/**
 * Builds Strings from char arrays.
 */
public class StringFactory {

    public static String newString(char[] chars, int offset, int count) {
        return new String(chars, offset, count);
    }
}
