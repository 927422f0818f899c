/* Stand-in for the outside SDK class com.ss.android.common.applog.UrlConfig (which report region the logger targets); only the members this project calls. */
package com.ss.android.common.applog;

public final class UrlConfig {
    public static final UrlConfig CHINA = new UrlConfig("china");

    private final String name;

    private UrlConfig(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
