/*
 * Provides the HTTP and UI helpers used by the update flow. Requests run on AsyncTask's shared
 * thread pool. A parameter map becomes a URL-encoded query string. The request is a GET, or a POST
 * when a body is given. One callback, invoked on the worker thread, receives the status code with
 * either the body text or an exception message. Common parameters come from UrgentManager2's
 * provider, with a device id and channel added. The toast helpers move to the main looper when
 * called from another thread, so callbacks running on pool threads can still show messages.
 */
package com.bytedance.urgent;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.text.TextUtils;
import android.widget.Toast;

import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.network.NetHostUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

class HttpUtils {

    /**
     * Invoked on the thread that ran the request. On any exception, status is -1 and response is
     * the exception message, which may be null. Otherwise status is the HTTP code, and response is
     * the body only for a 200 under the size limit, else an empty string.
     */
    interface ResponseCallback {
        void onResponse(int status, String response);
    }

    // Uses the rewritten URL when the setting is enabled, falling back to the original URL on failure.
    private static URLConnection openConnection(URL url) throws IOException {
        // When the setting is off, the URL is opened unchanged. When it is on, the string from
        // resolveUrl is used instead. If building or opening that URL throws, the original URL is
        // opened.
        if (AppSettings.getInstance().enableUrlReplaceHost.enable()) {
            String rewrittenUrl = NetHostUtils.resolveUrl(url.toString(), 0);
            try {
                return new URL(rewrittenUrl).openConnection();
            } catch (Exception e) {
                return url.openConnection();
            }
        }
        return url.openConnection();
    }

    static void logDebug(String msg) {
        // Output goes to standard error, and only once UrgentManager2.sStarted is set.
        if (UrgentManager2.sStarted) {
            System.err.println("Urgentlog " + msg);
        }
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    static Map<String, Object> getCommonParams() {
        try {
            // The device id and channel are put into the map that the provider returns.
            Map<String, Object> params = UrgentManager2.sProvider.getBaseParams();
            String did = UrgentManager2.getDid(UrgentManager2.sProvider.getContext());
            // Without a stored device id, a fresh random long is sent, so each such call reports a
            // different id.
            params.put("device_id", TextUtils.isEmpty(did) ? String.valueOf(new Random().nextLong()) : did);
            // The channel key is added only when the channel is non-empty; otherwise the base
            // params are left as they are.
            if (!TextUtils.isEmpty(UrgentManager2.getChannel(UrgentManager2.sProvider.getContext()))) {
                params.put("channel", UrgentManager2.getChannel(UrgentManager2.sProvider.getContext()));
            }
            return params;
        } catch (Throwable ignore) {
            return new HashMap<>();
        }
    }

    /**
     * Sends a GET because the body is null. No extra headers are set, since headers are applied
     * only for a body.
     */
    static void requestAsync(final String url, final Map<String, Object> params, final ResponseCallback responseCallback) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            public void run() {
                performRequest(url, params, null, null, responseCallback);
            }
        });
    }

    static void postJson(final String url, final Map<String, Object> params, final String body, final ResponseCallback responseCallback) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            public void run() {
                // Passing this JSON content type keeps performRequest from falling back to the
                // form-encoded default.
                performRequest(url, params, body, Collections.singletonMap("Content-Type", "application/json; charset=utf-8"), responseCallback);
            }
        });
    }

    /**
     * Values are URL-encoded as UTF-8, keys are not, and entries with null values are skipped. For
     * example, {a=1, b=null, c="x y"} gives "a=1&c=x+y".
     */
    static String buildQuery(Map<String, Object> params) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object value = entry.getValue();
            if(value != null){
                builder.append(entry.getKey() + "=");
                builder.append(URLEncoder.encode(value.toString(), "UTF-8"));
                builder.append("&");
            }
        }
        // Removes the trailing '&'. If every value is null, lastIndexOf returns -1 and
        // deleteCharAt throws; performRequest catches this and reports -1.
        builder.deleteCharAt(builder.lastIndexOf("&"));
        return builder.toString();
    }

    /**
     * Runs synchronously on the calling thread and always ends by calling the callback, if one is
     * given.
     */
    static void performRequest(String url, Map<String, Object> params, String body, Map<String, String> headers, ResponseCallback responseCallback) {
        int responseCode = -1;
        StringBuffer response = new StringBuffer();
        OutputStream os = null;
        BufferedReader reader = null;
        try {
            URL urlObject;
            // A null or empty map leaves the URL untouched; otherwise the query is appended after
            // '?'.
            if (params != null && !params.isEmpty()) {
                urlObject = new URL(url + "?" + buildQuery(params));
            } else {
                urlObject = new URL(url);
            }
            logDebug("URL: " + urlObject);
            HttpURLConnection connection = (HttpURLConnection) openConnection(urlObject);
            connection.setRequestMethod(body == null ? "GET" : "POST");
            connection.setRequestProperty("Accept", "application/json;charset=utf-8");
            connection.setDoInput(true);
            if (body != null) {
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                // Headers are applied only for POST. With no headers given, the body is declared
                // form-encoded.
                if (headers == null) headers = defaultHeaders();
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }

                byte[] bytes = body.getBytes();
                os = connection.getOutputStream();
                os.write(bytes);
                os.flush();
                os.close();
            }
            responseCode = connection.getResponseCode();
            // The body is read only for HTTP 200 with a declared length under 4,194,304 bytes (4
            // MiB). getContentLength returns -1 when the length is unknown, which also passes this
            // check.
            if (responseCode == HttpURLConnection.HTTP_OK && connection.getContentLength() < 4 * 1024 * 1024) {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line breaks, so a multi-line body arrives as one joined
                    // string.
                    response.append(line);
                }
                reader.close();
            }
            connection.disconnect();
            if (responseCallback != null) {
                // Non-200 codes also reach the callback, with an empty response.
                responseCallback.onResponse(responseCode, response.toString());
            }
        } catch (Throwable e) {
            if (responseCallback != null) {
                responseCallback.onResponse(-1, e.getMessage());
            }
        } finally {
            // Closes the streams again in case an exception skipped the explicit close;
            // closeQuietly ignores null and errors.
            closeQuietly(os);
            closeQuietly(reader);
        }
    }

    private static Map<String, String> defaultHeaders() {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        return headers;
    }

    static void showToastResId(final Context context, final int msgRes) {
        // Shows the toast directly on the main thread; from any other thread it is posted to the
        // main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msgRes, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(context, msgRes, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    static void showToast(final Context context, final String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Returns false when there is no active network or when any call here throws.
     */
    static boolean isNetworkAvailable(Context context) {
        boolean available = false;
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null) {
                available = networkInfo.isAvailable();
            }
        } catch (Throwable ignore) {
        }
        return available;
    }

    static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Lines are joined without separators. Any failure, such as a missing asset, gives null
     * instead of an exception.
     */
    static String readAsset(Context context, String path) {
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(context.getResources().getAssets().open(path));
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) result.append(line);
            bufferedReader.close();
            inputStreamReader.close();
            return result.toString();
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Replaces the StrictMode policy of the calling thread only, allowing network and disk access
     * on it.
     */
    static void allowNetworkOnMainThread() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().permitDiskReads().permitDiskWrites().build());
    }

}
