/* Stand-in for the outside SDK class com.monitor.cloudmessage.upload.CloudMessageSender (sends replies to remote commands; here they are only logged and kept); only the members this project calls. */
package com.monitor.cloudmessage.upload;

import android.util.Log;

import com.monitor.cloudmessage.upload.message.HeapDumpMessage;
import com.monitor.cloudmessage.upload.message.TextMessage;

import java.util.ArrayList;
import java.util.List;

public final class CloudMessageSender {
    private static final int MAX_KEPT = 50;
    private static final List<Object> sSent = new ArrayList<>();

    private CloudMessageSender() {
    }

    public static void send(HeapDumpMessage message) {
        keep(message);
    }

    public static void send(TextMessage message) {
        keep(message);
    }

    private static void keep(Object message) {
        if (message == null) {
            return;
        }
        synchronized (sSent) {
            if (sSent.size() >= MAX_KEPT) {
                sSent.remove(0);
            }
            sSent.add(message);
        }
        Log.d("CloudMessageSender", "not uploaded (no service): " + message);
    }
}
