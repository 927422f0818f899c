package com.bytedance.urgent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps a record of what the urgent flow did. Records are saved to a file, because the process
 * that makes them often dies or restarts soon after, and are handed to the host's
 * DeviceInfo.reportBatch on the next normal start.
 */
class Recovery {

    private static final String FILE_NAME = "urgent_recovery";

    static synchronized void record(Context ctx, String action, String level, String result) {
        try {
            JSONArray events = load(ctx);
            JSONObject event = new JSONObject();
            event.put("action", action);
            event.put("level", level);
            event.put("result", result);
            event.put("fail_count", UrgentManager2.sFailCount);
            event.put("time", System.currentTimeMillis());
            events.put(event);
            FileStore.write(ctx, FILE_NAME, events.toString());
        } catch (Throwable e) {
            HttpUtils.logDebug("record failed: " + e.getMessage());
        }
    }

    /**
     * Called from attachBaseContext, before the host has registered its DeviceInfo, so the
     * records are sent from a main-thread post that runs after Application.onCreate.
     */
    static void onNormalStart(final Context ctx) {
        if (TextUtils.isEmpty(FileStore.read(ctx, FILE_NAME))) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DeviceInfo provider = UrgentManager2.sProvider;
                if (provider == null) {
                    return;
                }
                List<JSONObject> events = new ArrayList<>();
                synchronized (Recovery.class) {
                    JSONArray saved = load(ctx);
                    for (int i = 0; i < saved.length(); i++) {
                        JSONObject event = saved.optJSONObject(i);
                        if (event != null) {
                            events.add(event);
                        }
                    }
                    FileStore.delete(new File(ctx.getFilesDir(), FILE_NAME));
                }
                provider.reportBatch(events);
            }
        });
    }

    private static JSONArray load(Context ctx) {
        String saved = FileStore.read(ctx, FILE_NAME);
        if (!TextUtils.isEmpty(saved)) {
            try {
                return new JSONArray(saved);
            } catch (Throwable ignore) {
            }
        }
        return new JSONArray();
    }
}
