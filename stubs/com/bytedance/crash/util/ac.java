/* Stand-in for the outside SDK class com.bytedance.crash.util.ac (stack trace formatting); only the members this project calls. */
package com.bytedance.crash.util;

public class ac {
    /** Appends one frame as a trace line, e.g. "\tat a.B.c(B.java:1)\n". */
    public static StringBuilder a(StackTraceElement element, StringBuilder builder) {
        builder.append("\tat ").append(element).append('\n');
        return builder;
    }
}
