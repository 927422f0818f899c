/* Stand-in for the outside SDK class com.monitor.cloudmessage.CloudMessageManager (registry of providers answering remote log requests); only the members this project calls. */
package com.monitor.cloudmessage;

import com.monitor.cloudmessage.callback.LogFileProvider;

public final class CloudMessageManager {
    private static volatile LogFileProvider sLogFileProvider;

    private CloudMessageManager() {
    }

    public static void setLogFileProvider(LogFileProvider provider) {
        sLogFileProvider = provider;
    }
}
