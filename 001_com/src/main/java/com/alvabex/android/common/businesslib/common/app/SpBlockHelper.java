/*
 * Hooks the activity thread's message handler so that, on the message codes labelled here as
 * service-argument, activity-stop, service-stop and sleeping scenes, the runnables in
 * android.app.QueuedWork's pending-work finisher queue are dropped. The interceptor returns false
 * for every message. The first clear reads that private queue by reflection and reads the enabling
 * setting once, and later calls reuse both.
 */
package com.alvabex.android.common.businesslib.common.app;

import android.os.Message;

import com.bytedance.common.utility.Logger;
import com.bytedance.mira.Mira;
import com.bytedance.mira.MiraHandlerMsgInterceptor;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.tv.hook.ClassLoaderHelper;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SpBlockHelper {
    /**
     * Marks that the one-time reflective lookup has run, whether or not it succeeded. A failed
     * lookup leaves pendingWorkFinishers null, so clearing stays off for the rest of the process.
     */
    private static boolean cleared = false;
    private static ConcurrentLinkedQueue<Runnable> pendingWorkFinishers;
    private static boolean clearEnabled = true;

    static void clearPendingWork(String scenes) {
        if (!cleared) {
            try {
                Field field = ClassLoaderHelper.forName("android.app.QueuedWork").getDeclaredField("sPendingWorkFinishers");
                if (field != null) {
                    field.setAccessible(true);
                    pendingWorkFinishers = (ConcurrentLinkedQueue<Runnable>) field.get(null);
                }
                clearEnabled = AppSettings.getInstance().videoSpBlockEnabled.enable();
            } catch (Throwable t) {
                Logger.d("SpBlockHelper", "getPendingWorkFinishers", t);
            }
            cleared = true;
        }
        // Clearing happens on every matching message, not only the first, as long as the queue was
        // found and the setting enabled it.
        if (pendingWorkFinishers != null && clearEnabled) {
            pendingWorkFinishers.clear();
        }
    }

    public static void installActivityThreadInterceptor() {
        Mira.setActivityThreadHInterceptor(new MiraHandlerMsgInterceptor(){
            @Override
            public boolean onHandleMsg(Message msg) {
                if (msg == null) {
                    return false;
                }
                // Codes not listed fall through with nothing done; 103 and 104 share the
                // stop-activity scene.
                switch (msg.what) {
                    case 115: {
                        clearPendingWork("SERVICE_ARGS");
                        break;
                    }
                    case 103:
                    case 104: {
                        clearPendingWork("STOP_ACTIVITY");
                        break;
                    }
                    case 116: {
                        clearPendingWork("STOP_SERVICE");
                        break;
                    }
                    case 137: {
                        clearPendingWork("SLEEPING");
                        break;
                    }
                }
                return false;
            }
        });
    }
}
