/*
 * Sends vision data to crash and performance reporting. uploadFile posts one file through the APM
 * upload service with the app id, server device id and APM query params, and can delete the file
 * afterwards. reportEnsure schedules a task through m.b() that waits for o.e() and builds a d
 * entity from the stack trace, message and params. It then passes that entity to e.a() and i.a,
 * with attachParams and formatStackTrace as its helpers.
 */
package com.alvabex.android.common.businesslib.common.app.vision;

import android.text.TextUtils;

import com.bytedance.apm.ApmContext;
import com.bytedance.apm.report.FileUploadServiceImpl;
import com.bytedance.crash.CrashType;
import com.bytedance.crash.entity.d;
import com.bytedance.crash.o;
import com.bytedance.crash.runtime.a.e;
import com.bytedance.crash.runtime.m;
import com.bytedance.crash.upload.i;
import com.bytedance.crash.util.ac;
import com.bytedance.services.apm.api.IFileUploadCallback;
import com.ss.android.common.applog.TeaAgent;
import com.ss.android.deviceregister.base.RegistrationHeaderHelper;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EnsureReporter {
    public static void uploadFile(final String url, final File file, final boolean deleteAfter) {

        // APM query params are sent along with the uploaded file
        JSONObject queryMap = new JSONObject();
        for (Map.Entry<String, String> entry : ApmContext.getQueryParamsMap().entrySet()) {
            // A failing put skips just that entry.
            try {
                queryMap.put(entry.getKey(), entry.getValue());
            } catch (Throwable e) {
                //ignore
            }
        }

        final FileUploadServiceImpl uploadService = new FileUploadServiceImpl();
        // The file is sent as a one-element list of its absolute path, with its name passed
        // alongside.
        uploadService.uploadFiles(String.valueOf(RegistrationHeaderHelper.getAppId()), TeaAgent.getServerDeviceId()
                , url, Collections.singletonList(file.getAbsolutePath()), file.getName(), queryMap, new IFileUploadCallback() {
                    @Override
                    public void onSuccess() {
                        // With deleteAfter the file is deleted on success and on failure alike, so
                        // a failed upload cannot be retried from this file.
                        if (deleteAfter) {
                            file.delete();
                        }
                    }

                    @Override
                    public void onFail(String errorMessage) {
                        if (deleteAfter) {
                            file.delete();
                        }
                    }
                });
    }

    // Reports an ensure event through npth once it is ready, retrying every 500 ms until then
    public static void reportEnsure(final StackTraceElement[] stackTraceElements, final String message, final HashMap<String, String> params) {
        // Captured before posting so that the report names the calling thread, not whichever
        // thread later runs the task.
        final String threadName = Thread.currentThread().getName();
        m.b().a(new Runnable() {
            @Override
            public void run() {
                if (!o.e()) {
                    // Reposts this same task with a 500 ms delay and no retry limit, so the report
                    // waits for as long as o.e() stays false.
                    m.b().a(this, 500L);
                    return;
                }
                // Any throwable is swallowed, so a failed report is dropped without notice.
                try {
                    if (stackTraceElements == null || stackTraceElements.length == 0) {
                        return;
                    }
                    StackTraceElement stackTraceElement = stackTraceElements[0];
                    if (stackTraceElement == null) {
                        return;
                    }
                    // Offset 0 keeps every frame. An empty result ends the report without sending
                    // anything.
                    String stackTrace = formatStackTrace(stackTraceElements, 0);
                    if (TextUtils.isEmpty(stackTrace)) {
                        return;
                    }
                    d npthEntity = d.a(stackTraceElement, stackTrace, message, threadName, true, "EnsureNotReachHere", "core_exception_monitor");
                    attachParams(params, npthEntity);
                    e.a().a(CrashType.ENSURE, npthEntity);
                    i.a((Object) null, npthEntity);
                } catch (Throwable e) {
                    //ignore
                }
            }
        });
    }

    /**
     * Puts every param into one JSON object stored under "custom". Null params add nothing, and a
     * failing put skips the whole block because the exception jumps past the store.
     */
    static void attachParams(Map<String, String> params, d nativeEntity) {
        try {
            JSONObject data = new JSONObject();
            if (params != null) {
                for (String key : params.keySet()) {
                    data.put(key, params.get(key));
                }
                nativeEntity.a("custom", data);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Appends each element from offset onward through ac.a. A null or empty array gives null, and
     * an offset at or past the end gives an empty string.
     */
    static String formatStackTrace(StackTraceElement[] elements, int offset) {
        if (elements != null && elements.length > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = offset, length = elements.length; i < length; ++i) {
                ac.a(elements[i], builder);
            }
            return builder.toString();
        }
        return null;
    }

}
