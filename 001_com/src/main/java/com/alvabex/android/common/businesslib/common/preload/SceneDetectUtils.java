/*
 * Walks the main thread's pending message queue by reflection to learn which component the process
 * is about to start. For an activity launch it also reads the intent's URI and a few query
 * parameters. scanMainQueue reads at most ten messages under the queue's lock and stops at the
 * first activity-launch message aimed at the activity thread's handler, which becomes the pending
 * activity. The first activity, service, provider or receiver seen is kept as the launch name, and
 * the URI is parsed only once. The getters therefore return null or 0 until a scan has found
 * something.
 */
package com.alvabex.android.common.businesslib.common.preload;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.text.TextUtils;

import com.bytedance.common.utility.Logger;
import com.bytedance.mira.helper.ActivityThreadHelper;
import com.bytedance.mira.util.FieldUtils;

import java.util.List;

/**
 * 场景检测工具类
 */
public class SceneDetectUtils {
    /**
     * schema中的部分参数
     */
    private static String groupId;
    /**
     * Set together with groupId by parseSchemeParams and returned by getCategoryId.
     */
    private static String categoryId;

    /**
     * 正在排队的Activity名称
     */
    private static String pendingActivityName;

    /**
     * 首个启动的Activity的名称 （或者 非Activity启动点）
     */
    private static String launchActivityName;
    /**
     * Filled from the first launch intent that yields a URI; once it is non-null it is never
     * re-read, and getContentType parses it on each call.
     */
    private static Uri schemaUri;

    /**
     * 扫描主线程的message queue
     */
    public static void scanMainQueue() {
        try {
            // Reads the private message list directly; holding the queue's monitor keeps the list
            // from changing while it is walked.
            MessageQueue mainQueue = (MessageQueue) FieldUtils.readField(Looper.getMainLooper(), "mQueue");
            synchronized (mainQueue) {
                Message msg = (Message) FieldUtils.readField(mainQueue, "mMessages");
                // Only messages aimed at the activity thread's internal handler are examined.
                Handler h = (Handler) FieldUtils.readField(ActivityThreadHelper.currentActivityThread(), "mH");
                int i = 0;
                // At most ten messages are read, and the first one that yields an activity name
                // ends the walk.
                while (msg != null && i++ < 10) {
                    String name = extractActivityName(msg, h);
                    if (!TextUtils.isEmpty(name)) {
                        pendingActivityName = name;
                        break;
                    }
                    msg = (Message) FieldUtils.readField(msg, "next");
                }
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Prefers the intent's data URI; if there is none, it falls back to the open_url string extra,
     * URI-decoded before parsing. An exception during parsing leaves schemaUri null.
     */
    private static void parseSchemaUri(Intent intent) {

        //1.获取intent中的url
        schemaUri = intent.getData();
        if (schemaUri == null) {
            String openUrl = intent.getStringExtra("open_url");
            if (Logger.debug()) {
                Logger.d("SceneDetectUtils", "getSchemaUri intent:" + intent.getExtras());
            }
            if (!TextUtils.isEmpty(openUrl)) {
                try {
                    //对open_url进行decode
                    schemaUri = Uri.parse(Uri.decode(openUrl));
                } catch (Exception e) {
                    Logger.e("SceneDetectUtils", "getSchemaUri Uri.parse error" + e.getMessage());
                }
                if (Logger.debug()) {
                    Logger.d("SceneDetectUtils", "getSchemaUri schemaUri from open_url ");
                }
            }
        }
        if (Logger.debug()) {
            Logger.d("SceneDetectUtils", "getSchemaUri schemaUri:" + schemaUri);
        }

    }

    /**
     * 从message中提取Activity名称
     *
     * @param msg MainQueue中的消息
     * @param h   主线程Handler
     * @return 提取出的Activity名称
     */
    private static String extractActivityName(Message msg, Handler h) {
        // Messages for other handlers return null and leave every field untouched.
        if (msg == null || msg.getTarget() != h) {
            return null;
        }
        String result = null;
        if (msg.what == 100) {// ActivityThread#LAUNCH_ACTIVITY
            Intent intent = (Intent) FieldUtils.readField(msg.obj, "intent");
            if (intent != null && intent.getComponent() != null) {
                result = intent.getComponent().getClassName();
                if (launchActivityName == null) {//还没有初始化
                    launchActivityName = result;
                }
                if (schemaUri == null) {
                    parseSchemaUri(intent);
                }
                parseSchemeParams();
            }
        } else if (msg.what == 159) {//ActivityThread#EXECUTE_TRANSACTION
            // Only the first callback's mIntent is read; with two callbacks, index 1 is ignored.
            List<Object> callbacks = (List<Object>) FieldUtils.readField(msg.obj, "mActivityCallbacks");
            if (callbacks != null && callbacks.size() >= 1) {
                Object clientTran = callbacks.get(0);
                Intent intent = (Intent) FieldUtils.readField(clientTran, "mIntent");
                if (intent != null && intent.getComponent() != null) {
                    result = intent.getComponent().getClassName();
                    if (launchActivityName == null) {//还没有初始化
                        launchActivityName = result;
                    }
                    if (schemaUri == null) {
                        parseSchemaUri(intent);
                    }
                    parseSchemeParams();
                }
            }
        } else if ((msg.what == 121 || msg.what == 114 //ServiceInfo
                || msg.what == 145 //ProviderInfo
                || msg.what == 113//ReceiverData
        ) && launchActivityName == null) {
            Intent intent = null;
            try {
                intent = (Intent) FieldUtils.readField(msg.obj, "intent");
            } catch (Exception e) {
                //ignore
            }
            if (intent != null && intent.getComponent() != null) {
                launchActivityName = intent.getComponent().getClassName();
            }
            if (launchActivityName == null) {
                switch (msg.what) {
                    case 121:
                        launchActivityName = "BIND_SERVICE";
                        break;
                    case 114:
                        launchActivityName = "CREATE_SERVICE";
                        break;
                    case 145:
                        launchActivityName = "INSTALL_PROVIDER";
                        break;
                    case 113:
                        launchActivityName = "RECEIVER";
                        break;
                    default:
                        launchActivityName = "UNKNOWN";
                }
            }
        }
        return result;
    }

    /**
     * 解析schema uri的参数
     */
    private static void parseSchemeParams() {
        // Only URIs with this one scheme are read, and only while groupId is still empty, so the
        // first matching URI sets both ids.
        if (schemaUri != null && TextUtils.isEmpty(groupId) && TextUtils.equals(schemaUri.getScheme(), "snssdk1840")) {
            groupId = schemaUri.getQueryParameter("group_id");
            categoryId = schemaUri.getQueryParameter("category_id");
        }
    }

    /**
     * 获取group id
     */
    public static String getGroupId() {
        return groupId;
    }

    /**
     * 获取category id
     */
    public static String getCategoryId() {
        return categoryId;
    }

    /**
     * 获取content type
     */
    public static int getContentType() {
        // Reparsed on every call; returns 0 when there is no URI, no content_type parameter or a
        // non-integer value, so content_type=abc gives 0.
        if (schemaUri != null) {
            String contentType = schemaUri.getQueryParameter("content_type");
            if (contentType != null) {
                try {
                    return Integer.parseInt(contentType);
                } catch (Exception e) {
                    //ignore
                }
            }
        }
        return 0;
    }

    /**
     * 获取正在排队的Activity名字
     */
    public static String getPendingActivityName() {
        // Null until scanMainQueue finds an activity-launch message.
        return pendingActivityName;
    }

    /**
     * 获取最初启动的Activity的名字
     */
    public static String getLaunchActivityName() {
        return launchActivityName;
    }

    public static Uri getSchemaUri() {
        return schemaUri;
    }
}
