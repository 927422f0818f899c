/*
 * Wraps a Retrofit-style network service for older callers that pass a full URL string. Each
 * request helper splits the URL into host, path and query parameters with UrlUtils.parseUrl,
 * creates a service for the host, turns the caller's headers into Header objects and runs the Call
 * synchronously on the calling thread. The class also caches the current network type: the first
 * query registers a connectivity broadcast receiver that updates the cache and notifies listeners,
 * and later queries re-read the type only when it is NONE or older than an interval. The remaining
 * helpers compress request bodies, add or copy cache headers, parse Content-Type and max-age
 * values and set URLConnection timeouts. Checked exceptions from Call.execute are rethrown
 * unwrapped through sneakyThrow, so the post helpers can throw them without declaring them.
 */
package com.alvabex.android.common.businesslib.common.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Pair;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.NetworkUtils;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.common.utility.collection.WeakContainer;
import com.bytedance.frameworks.baselib.network.http.NetworkParams;
import com.bytedance.frameworks.baselib.network.http.RequestHandler;
import com.bytedance.frameworks.baselib.network.http.exception.HttpResponseException;
import com.bytedance.frameworks.baselib.network.http.parser.StreamParser;
import com.bytedance.frameworks.baselib.network.http.util.IDownloadPublisher;
import com.bytedance.frameworks.baselib.network.http.util.TaskInfo;
import com.bytedance.frameworks.baselib.network.http.util.UrlUtils;
import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.SsResponse;
import com.bytedance.retrofit2.client.Header;
import com.bytedance.retrofit2.mime.TypedByteArray;
import com.bytedance.retrofit2.mime.TypedFile;
import com.bytedance.retrofit2.mime.TypedInput;
import com.bytedance.retrofit2.mime.TypedOutput;
import com.bytedance.retrofit2.mime.TypedString;
import com.bytedance.ttnet.INetworkApi;
import com.bytedance.ttnet.http.HttpRequestInfo;
import com.bytedance.ttnet.http.IRequestHolder;
import com.bytedance.ttnet.http.RequestContext;
import com.bytedance.ttnet.utils.RetrofitUtils;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.misc.DevConfig;
import com.alvabex.android.common.businesslib.common.misc.ServerTimeSync;
import com.alvabex.android.common.commonbase.hooks.BackgroundHandler;
import com.alvabex.android.common.commonbase.hooks.MainThreadHandler;
import com.alvabex.android.foundation.network.HeaderElement;
import com.alvabex.android.foundation.network.HeaderParam;
import com.alvabex.android.foundation.network.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLException;

/**
 * Holds only static members, so every field below is process-wide state shared by all callers.
 */
public class NetworkUtilsCompat2 {

    /**
     * Cleared by the first SSLException seen in getResponse and never set again here. While true,
     * an SSL failure is retried as is; once false, only the https-to-http fallback can retry.
     */
    private static volatile boolean sslRetryEnabled = true;

    /**
     * How long the cached network type is trusted while the receiver is registered: 2 * 60 * 1000
     * = 120000 ms. It drops to 15000 ms if registration throws, because then only this polling
     * refreshes the cache.
     */
    private static long refreshIntervalMs = 2 * 60 * 1000;

    private static Context appContext = null;

    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * Null until refreshNetworkType first runs with a live application; being non-null switches
     * refreshNetworkType from registering to polling. It is assigned before registerReceiver, so a
     * failed registration is not attempted again.
     */
    private static BroadcastReceiver networkReceiver = null;

    /**
     * Starts at MOBILE. If BaseApplication.getInst() is still null, refreshNetworkType returns
     * early and this default stays, so isWifi returns false and isNetworkAvailable returns true.
     */
    static volatile
    NetworkUtils.NetworkType currNetworkType = NetworkUtils.NetworkType.MOBILE;
    /**
     * Wall-clock time in ms of the last read of the network type; refreshNetworkType compares it
     * with refreshIntervalMs.
     */
    static volatile
    long lastNetworkCheckTime = 0;

    /**
     * Iterated by the receiver each time the connectivity broadcast arrives; each entry gets the
     * new cached type.
     */
    static volatile
    WeakContainer<NetworkChangeListener> listeners = new WeakContainer<>();

    /**
     * Refreshes first so the receiver is registered before the caller waits for callbacks. The
     * contains check keeps a listener from being added twice, so it is called once per change.
     */
    public static void addListener(NetworkChangeListener listener) {
        refreshNetworkType();
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * With the receiver registered, the type is re-read only when the cache is NONE or stale. For
     * example, with the last check at t=0, a call at t=90 s keeps a WIFI value (90000 < 120000),
     * and a call at t=130 s re-reads it. A cached NONE is re-read on every call, so a device
     * coming back online is seen on the next query. Without a receiver, the method builds and
     * registers one, then reads the type right away.
     */
    private static void refreshNetworkType() {
        Context context = BaseApplication.getInst();
        if (context == null){
            return;
        }
        if (networkReceiver != null) {
            long now = System.currentTimeMillis();
            if ((NetworkUtils.NetworkType.NONE == currNetworkType) ||
                    (now - lastNetworkCheckTime) > refreshIntervalMs) {
                currNetworkType = NetworkUtils.getNetworkTypeFast(context);
                lastNetworkCheckTime = now;
            }
        } else {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // When the setting is on, the type lookup moves to the background handler and
                    // the listener calls are posted back to the main thread. When it is off,
                    // everything runs inline in onReceive.
                    if (AppSettings.getInstance().launchLogicNetTypeOpt.enable()) {
                        BackgroundHandler.getHandler().post(() -> handleConnectivityChange(intent, context));
                    } else {
                        // Other intents are ignored, so neither the cache nor the listeners change
                        // for them.
                        if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                            return;
                        }
                        // The cache and timestamp are updated before the listeners run, so a
                        // listener that calls isWifi or isNetworkAvailable sees the new value
                        // without a second lookup.
                        currNetworkType = NetworkUtils.getNetworkTypeFast(context);
                        lastNetworkCheckTime = System.currentTimeMillis();
                        if (Logger.debug()) {
                            Logger.d("NetworkUtilsCompat",
                                    "NetworkUtilsCompat.onReceive: mCurrNetworkType = " + currNetworkType);
                        }
                        if (listeners != null) {
                            for (NetworkChangeListener listener : listeners) {
                                listener.onReceive(currNetworkType);
                            }
                        }
                    }
                }

                // Does the same checks and cache update as the inline branch, but on the
                // background handler. It then posts notifyListeners to the main thread, so
                // listeners are called on the main thread in both branches.
                private void handleConnectivityChange(Intent intent, Context context) {
                    if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                        return;
                    }
                    currNetworkType = NetworkUtils.getNetworkTypeFast(context);
                    lastNetworkCheckTime = System.currentTimeMillis();
                    if (Logger.debug()) {
                        Logger.d("NetworkUtilsCompat", "NetworkUtilsCompat.onReceive: mCurrNetworkType = " + currNetworkType);
                    }
                    MainThreadHandler.getHandler().post(() -> notifyListeners());
                }

                // Reads currNetworkType when the posted task runs, not when it was posted. If a
                // second change lands in between, listeners get the newer type.
                private void notifyListeners() {
                    if (listeners != null) {
                        for (NetworkChangeListener listener : listeners) {
                            listener.onReceive(currNetworkType);
                        }
                    }
                }
            };
            // Registers on the application context so the receiver is not bound to the lifetime of
            // the component that first asked for the type.
            try {
                context.getApplicationContext().registerReceiver(networkReceiver, filter);
            } catch (Throwable e) {
                // Without a receiver no broadcasts arrive, so the polling interval is cut to 15 *
                // 1000 ms to keep the cache fresher.
                refreshIntervalMs = 15 * 1000;
            }
            // Runs whether or not registration worked, so the first caller gets a real lookup
            // instead of the MOBILE default.
            currNetworkType = NetworkUtils.getNetworkTypeFast(context);
            lastNetworkCheckTime = System.currentTimeMillis();
        }
    }

    /**
     * Compares against the cache after a possible refresh; any type other than WIFI, including
     * MOBILE and NONE, gives false.
     */
    public static boolean isWifi() {
        refreshNetworkType();
        return (NetworkUtils.NetworkType.WIFI == currNetworkType);
    }

    /**
     * True for every cached type except NONE.
     */
    public static boolean isNetworkAvailable() {
        refreshNetworkType();
        return (NetworkUtils.NetworkType.NONE != currNetworkType);
    }

    @Deprecated
    public static byte[] downloadBytes(int what, String url) throws IOException {
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        Map<String, String> urlParams = new LinkedHashMap<>();
        // parseUrl moves the query parameters into urlParams and returns the host and path. A null
        // result means the URL could not be split, and no request is made.
        Pair<String, String> urlPair = UrlUtils.parseUrl(url, urlParams);
        if (urlPair == null)
            return null;

        String hostUrl = urlPair.first;
        String pathUrl = urlPair.second;

        HttpRequestInfo info = new HttpRequestInfo();
        // This flag travels in the HttpRequestInfo that is passed to the monitor calls below.
        info.downloadFile = true;
        long st = System.currentTimeMillis();
        INetworkApi networkApi = RetrofitUtils.createSsService(hostUrl, INetworkApi.class);
        if (networkApi != null) {
            Call<TypedInput> call = networkApi.downloadFile(false, what, pathUrl, urlParams);
            InputStream is = null;
            // Errors are only reported to the monitor once a response has been received
            boolean responseReceived = false;
            try {
                SsResponse<TypedInput> response = call.execute();

                if (response == null) {
                    return null;
                }
                // A null response returns before this point, so it produces neither a success
                // sample nor an error report.
                responseReceived = true;

                TypedInput typedInput = response.body();
                if (typedInput != null) {
                    is = typedInput.in();
                }

                // A 200 status with no body throws IllegalArgumentException. Any other status
                // throws HttpResponseException carrying that code and the URL.
                final int statusCode = response.code();
                if (statusCode != 200 || typedInput == null) {
                    if (statusCode == 200 && typedInput == null) {
                        throw new IllegalArgumentException("HTTP TypedInput may not be null");
                    }
                    throw new HttpResponseException(statusCode, "get url = " + url + " exception");
                }
                byte[] ret = StreamParser.stream2ByteArray(what, is, typedInput.length(),
                        new RequestHandler() {
                            @Override
                            public URI getURI() {
                                return URI.create(url);
                            }

                            @Override
                            public void abort() {
                                try {
                                    if (null != call) {
                                        call.cancel();
                                    }
                                } catch (Throwable e) {
                                }
                            }
                        });
                long ed = System.currentTimeMillis();
                // Records the elapsed ms (ed - st) and the start time for a successful download.
                NetworkParams.monitorApiSample(ed - st, st, url, "", info);
                return ret;
            } catch (Exception ex) {
                if (responseReceived) {
                    long ed = System.currentTimeMillis();
                    NetworkParams.monitorApiError(ed - st, st, url, "", info, ex);
                }
                // Rethrows the original exception without wrapping it. IOException leaves as
                // declared, and other checked exceptions escape undeclared through sneakyThrow.
                throw sneakyThrow(ex);
            } finally {
                // Runs on every exit, including the early status-code throws, so the response
                // stream is always closed once it was opened.
                StreamParser.safeClose(is);
            }
        }
        return null;
    }

    @Deprecated
    public static boolean downloadFile(int what, String urlString, String path,
                                       String name, String md5, IDownloadPublisher<String> publisher,
                                       String checkRange, TaskInfo taskInfo,
                                       List<com.alvabex.android.foundation.network.message.NameValue> headers,
                                       String[] realUrl, int[] httpStatus) {
        List<Header> headerList = new LinkedList<Header>();
        if (headers != null && !headers.isEmpty()) {
            for (com.alvabex.android.foundation.network.message.NameValue basicHeader : headers) {
                headerList.add(new Header(basicHeader.getName(), basicHeader.getValue()));
            }
        }
        return RetrofitUtils.downloadFile(what, urlString, path, name, md5, publisher, checkRange, taskInfo,
                headerList, realUrl, httpStatus);
    }

    /**
     * A compressed GET with no extra headers. It returns the body string, or null on any failure.
     */
    public static String getString(int what, String url) {
        return getStringOption(what, url, true);
    }

    public static String getStringOption(int what, String url, boolean compress) {
        return getStringBody(what, url, compress, (Map<String, String>) null);
    }

    /**
     * Sends a GET and returns the raw response, or null for a blank or unparseable URL, a missing
     * service or any failure. An SSLException gets special handling, and at most three attempts
     * are made. The first SSL failure in the process clears sslRetryEnabled, starts the server
     * time check and retries the same URL. If that retry also fails with SSL, an https URL is
     * retried as http while the time check is active. If the http attempt fails too, it returns
     * null, because its URL no longer starts with https.
     */
    public static SsResponse<String> getResponse(int what, String urlHead, boolean compress,
                                                 Map<String, String> headers) {
        if (StringUtils.isEmpty(urlHead)) {
            return null;
        }
        Map<String, String> urlParams = new LinkedHashMap<>();//collect params
        Pair<String, String> urlPair = UrlUtils.parseUrl(urlHead, urlParams);
        if (urlPair == null) {
            return null;
        }
        String hostUrl = urlPair.first;
        String pathUrl = urlPair.second;

        // Only when BoeHelper reports enabled and the app is in debug mode is https in the host
        // rewritten to http. The path and the params are left as they are.
        if (BoeHelper.isBoeEnabled() && DevConfig.isDebugMode() && hostUrl.contains("https")) {
            hostUrl = hostUrl.replace("https", "http");
        }

        INetworkApi networkApi = XGRetrofitUtils.createSsService(hostUrl, INetworkApi.class);
        if (networkApi != null) {
            // Headers are added in the map's iteration order; a null or empty map sends none.
            List<Header> headerList = new LinkedList<Header>();
            if (headers != null && !headers.isEmpty()) {
                Set<Map.Entry<String, String>> entries = headers.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    headerList.add(new Header(entry.getKey(), entry.getValue()));
                }
            }
            Call<String> call = networkApi.doGet(compress, what, pathUrl, urlParams, headerList, null);
            try {
                return call.execute();
            } catch (Throwable e) {
                // Any failure other than an SSLException ends in null without a retry.
                if (e instanceof SSLException) {
                    // Retry once after the first SSL failure, later fall back from https to http
                    if (sslRetryEnabled) {
                        sslRetryEnabled = false;
                        ServerTimeSync.startTimeCheck();
                        return getResponse(what, urlHead, compress, headers);
                    } else {
                        // The http retry passes the rewritten URL to getResponse again, so that
                        // attempt goes through the same parsing and SSL checks.
                        if (urlHead.startsWith("https"))
                            if (ServerTimeSync.isTimeCheckActive())
                                return getResponse(what, urlHead.replace("https", "http"), compress, headers);
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Same request as getResponse, but without the debug https rewrite and without SSL retries.
     * Any Throwable from execute gives null.
     */
    public static SsResponse<String> getResponseNoRetry(int what, String urlHead, boolean compress, Map<String, String> headers) {
        if (StringUtils.isEmpty(urlHead)) {
            return null;
        }
        Map<String, String> urlParams = new LinkedHashMap<>();//collect params
        Pair<String, String> urlPair = UrlUtils.parseUrl(urlHead, urlParams);
        if (urlPair == null) {
            return null;
        }
        String hostUrl = urlPair.first;
        String pathUrl = urlPair.second;
        INetworkApi networkApi = XGRetrofitUtils.createSsService(hostUrl, INetworkApi.class);
        if (networkApi != null) {
            List<Header> headerList = new LinkedList<>();
            if (headers != null && !headers.isEmpty()) {
                Set<Map.Entry<String, String>> entries = headers.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    headerList.add(new Header(entry.getKey(), entry.getValue()));
                }
            }
            Call<String> call = networkApi.doGet(compress, what, pathUrl, urlParams, headerList, null);
            try {
                return call.execute();
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the body of getResponse, so it inherits the SSL retry behaviour. A failed request
     * and a response with a null body both give null.
     */
    public static String getStringBody(int what, String urlHead, boolean compress,
                                         Map<String, String> headers) {
        if (StringUtils.isEmpty(urlHead)) {
            return null;
        }
        String result = null;
        SsResponse<String> response = getResponse(what, urlHead, compress, headers);
        if (response != null)
            result = response.body();
        return result;
    }

    @Deprecated
    public static String postList(int what, String url,
                                  List<com.alvabex.android.foundation.network.message.NameValue> params) {
        return postForm(what, url, toHeaderMap(params),
                null, null);
    }

    @Deprecated
    public static String postMap(int what, String url, Map<String, String> params) {
        return postForm(what, url, params, null, null);
    }

    /**
     * Posts params as a form after NetworkParams.putCommonParams adds the common parameters to the
     * caller's own map, so the caller's map changes. A holder array gets an abort handle in slot 0
     * before the request starts. Exceptions from execute are rethrown unwrapped, and the result is
     * the response body.
     */
    @Deprecated
    public static String postForm(int what, String urlHead, Map<String, String> params,
                                  final IRequestHolder holder[], RequestContext requestContext) {
        if (StringUtils.isEmpty(urlHead))
            return null;
        Map<String, String> urlParams = new LinkedHashMap<>();
        Pair<String, String> urlPair = UrlUtils.parseUrl(urlHead, urlParams);
        if (urlPair == null) {
            return null;
        }
        String hostUrl = urlPair.first;
        String pathUrl = urlPair.second;

        INetworkApi networkApi = XGRetrofitUtils.createSsService(hostUrl, INetworkApi.class);
        // The common parameters are added even when no service was created and the method then
        // returns null.
        NetworkParams.putCommonParams(params, true);
        if (networkApi != null) {
            final Call<String> call = networkApi.doPost(what, pathUrl, urlParams, params, null, requestContext);
            // Set before execute because execute blocks; this lets another thread cancel the
            // request through holder[0].
            if (holder != null && holder.length > 0) {
                holder[0] = new IRequestHolder() {
                    @Override
                    public void abort() {
                        call.cancel();
                    }
                };
            }
            SsResponse<String> response;
            try {
                response = call.execute();
            } catch (Exception ex) {
                throw sneakyThrow(ex);
            }
            final String result = response.body();
            return result;
        }
        return null;
    }

    @Deprecated
    public static String postFile(int what, String url, String fileKey, String filePath,
                                  Map<String, String> params, IRequestHolder holder[]) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }

        Map<String, TypedOutput> multiParts = new LinkedHashMap<>();
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                multiParts.put(entry.getKey(), new TypedString(entry.getValue()));
            }
        }
        multiParts.put(fileKey, new TypedFile(null, new File(filePath)));

        return postMultipartBody(what, url, multiParts, holder);
    }

    @Deprecated
    public static String postBytes(int what, String url, String fileKey, byte[] body,
                                   String name, Map<String, String> params, IRequestHolder holder[],
                                   com.alvabex.android.foundation.network.Header... header) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }

        Map<String, TypedOutput> multiParts = new LinkedHashMap<>();
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                multiParts.put(entry.getKey(), new TypedString(entry.getValue()));
            }
        }
        multiParts.put(fileKey, new TypedByteArray(null, body, name));

        return postMultipartBody(what, url, multiParts, holder, header);
    }

    @Deprecated
    public static String uploadFile(int what, String url, String fileKey, String filePath) {
        Map<String, TypedOutput> params = new LinkedHashMap<>();
        params.put(fileKey, new TypedFile(null, new File(filePath)));
        return postMultipartBody(what, url, params, null, new com.alvabex.android.foundation.network.Header[0]);
    }

    @Deprecated
    public static SsResponse<String> postMultipart(int what, String urlString,
                                                   Map<String, TypedOutput> params, IRequestHolder holder[],
                                                   com.alvabex.android.foundation.network.Header... header) {
        if (StringUtils.isEmpty(urlString)) {
            return null;
        }

        Map<String, String> urlParams = new LinkedHashMap<>();
        Pair<String, String> urlPair = UrlUtils.parseUrl(urlString, urlParams);
        if (urlPair == null) {
            return null;
        }
        String host = urlPair.first;
        String api = urlPair.second;
        INetworkApi networkApi = XGRetrofitUtils.createSsService(host, INetworkApi.class);

        List<Header> headerList = new LinkedList<Header>();
        if (header != null && header.length != 0) {
            for (com.alvabex.android.foundation.network.Header basicHeader : header) {
                headerList.add(new Header(basicHeader.getName(), basicHeader.getValue()));
            }
        }

        // The common parameters are collected into a separate map first, because params holds
        // TypedOutput values rather than strings.
        Map<String, String> commonParams = new LinkedHashMap<>();
        NetworkParams.putCommonParams(commonParams, true);
        if (!commonParams.isEmpty()) {
            for (Map.Entry<String, String> entry : commonParams.entrySet()) {
                if (entry == null) {
                    continue;
                }
                params.put(entry.getKey(), new TypedString(entry.getValue()));
            }
        }

        if (networkApi != null) {
            final Call<String> call = networkApi.postMultiPart(what, api, urlParams, params, headerList);
            // As in postForm, the abort handle is published before the blocking execute.
            if (holder != null && holder.length > 0) {
                holder[0] = new IRequestHolder() {
                    @Override
                    public void abort() {
                        call.cancel();
                    }
                };
            }
            SsResponse<String> response;
            try {
                response = call.execute();
            } catch (Exception ex) {
                throw sneakyThrow(ex);
            }
            return response;
        }
        return null;
    }

    @Deprecated
    public static String postMultipartBody(int what, String url,
                                           Map<String, TypedOutput> params, IRequestHolder holder[],
                                           com.alvabex.android.foundation.network.Header... header) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        String result = null;

        SsResponse<String> response = postMultipart(what, url, params, holder, header);
        if (response != null) {
            result = response.body();
        }
        return result;
    }

    @Deprecated
    public static String postCompressed(int what, String urlHead, byte[] body,
                                        NetworkUtils.CompressType compression,
                                        String contentType) {
        if (StringUtils.isEmpty(urlHead)) {
            return null;
        }

        Pair<byte[], String> compressPair = compressBody(body, compression);
        // compressBody always returns a pair, so this return is reached only if that method
        // changes.
        if (compressPair == null) {
            return null;
        }

        byte[] destBody = compressPair.first;
        String compressType = compressPair.second;

        List<com.bytedance.retrofit2.client.Header> headerList = new ArrayList<>();

        if (compressType != null) {
            headerList.add(new com.bytedance.retrofit2.client.Header("Content-Encoding", compressType));
        }

        if (contentType != null && contentType.length() > 0) {
            headerList.add(new com.bytedance.retrofit2.client.Header("Content-Type", contentType));
        }

        Map<String, String> urlParams = new LinkedHashMap<>();
        Pair<String, String> urlPair = UrlUtils.parseUrl(urlHead, urlParams);
        if (urlPair == null) {
            return null;
        }

        String host = urlPair.first;
        String api = urlPair.second;

        INetworkApi networkApi = XGRetrofitUtils.createSsService(host, INetworkApi.class);

        String result = null;
        if (networkApi != null) {
            TypedOutput output = new TypedByteArray(null, destBody);
            Call<String> call = networkApi.postBody(what, api, urlParams, output, headerList);
            SsResponse<String> response;
            try {
                response = call.execute();
            } catch (Exception ex) {
                throw sneakyThrow(ex);
            }
            result = response.body();
        }
        return result;
    }

    /**
     * Returns the body to send and its encoding name, or null when the bytes are unchanged. Only
     * bodies longer than 128 bytes are compressed: with GZIP, a 100-byte body comes back as the
     * same array with a null encoding, while a 129-byte body comes back gzipped with "gzip". Any
     * failure returns the original body with a null encoding, so callers never label uncompressed
     * data with an encoding.
     */
    public static Pair<byte[], String> compressBody(byte[] body, NetworkUtils.CompressType compression) {
        if (body == null) {
            return new Pair<>(body, null);
        }

        try {
            int bodyLen = body.length;
            String compressType = null;
            if (NetworkUtils.CompressType.GZIP == compression && bodyLen > 128) {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream(8 * 1024);
                compressType = "gzip";

                // The gzip trailer is written when the stream closes, so baos is read only after
                // the finally block has closed gos.
                GZIPOutputStream gos = new GZIPOutputStream(baos);
                try {
                    gos.write(body);
                } catch (Throwable e) {
                    Logger.w("NetworkUtilsCompat", "compress with gzip exception: " + e);
                    // A write failure returns early, but the finally block still closes the stream
                    // first.
                    return new Pair<>(body, null);
                } finally {
                    gos.close();
                }
                body = baos.toByteArray();
            } else if (NetworkUtils.CompressType.DEFLATER == compression && bodyLen > 128) {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream(8 * 1024);
                compressType = "deflate";

                Deflater deflater = new Deflater();
                // finish() marks the input as complete, so the loop drains the compressed data in
                // 8192-byte chunks until deflater.finished() is true. end() then frees the
                // Deflater's native memory.
                deflater.setInput(body);
                deflater.finish();

                final byte[] buffer = new byte[8192];
                while (!deflater.finished()) {
                    int count = deflater.deflate(buffer);
                    baos.write(buffer, 0, count);
                }
                deflater.end();
                body = baos.toByteArray();
            }
            return new Pair<>(body, compressType);
        } catch (Throwable e) {
            return new Pair<>(body, null);
        }
    }

    /**
     * Fetches a URL through ICommonApi and returns the body as bytes, decoded when the response's
     * Content-Type passes StreamParser.testIsSSBinary. It returns an empty array for a blank or
     * unparseable URL, a missing service, or a missing or zero-length body. A null response
     * returns the one-byte array {0}. When extraInfo is given, every response header is copied
     * into it, and a later header with the same name overwrites an earlier one. IOException from
     * execute propagates as declared.
     */
    public static byte[] requestStream(String url,
                                       List<com.alvabex.android.foundation.network.message.NameValue> nameValuePairs,
                                       Map<String, String> headers,
                                       Map<String, String> extraInfo,
                                       IRequestHolder holder[], boolean usePost) throws IOException {
        if (StringUtils.isEmpty(url)) {
            return new byte[0];
        }

        Map<String, String> urlParams = new LinkedHashMap<>();
        Pair<String, String> urlPair = UrlUtils.parseUrl(url, urlParams);
        if (urlPair == null) {
            return new byte[0];
        }

        String host = urlPair.first;
        String api = urlPair.second;
        ICommonApi networkApi = XGRetrofitUtils.createSsService(host, ICommonApi.class);
        if (networkApi == null) {
            return new byte[0];
        }
        byte[] resultData = null;
        List<com.bytedance.retrofit2.client.Header> headerList = new LinkedList<>();
        if (headers != null && !headers.isEmpty()) {
            Set<Map.Entry<String, String>> entries = headers.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                headerList.add(new Header(entry.getKey(), entry.getValue()));
            }
        }

        Call<TypedInput> call;
        if (usePost) {
            // POST sends the name-value pairs as form fields, dropping any pair with an empty name
            // or value, and then adds the common parameters. GET ignores nameValuePairs and sends
            // only the query parameters taken from the URL.
            Map<String, String> realParams = new LinkedHashMap<>();
            if (nameValuePairs != null) {
                for (com.alvabex.android.foundation.network.message.NameValue pair : nameValuePairs) {
                    String key = pair.getName();
                    String value = pair.getValue();
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        realParams.put(key, value);
                    }
                }
            }
            NetworkParams.putCommonParams(realParams, true);
            call = networkApi.postStream(-1, api, urlParams, realParams, headerList, null);
        } else {
            call = networkApi.getStream(true, -1, api, urlParams, headerList, null);
        }
        // Published before execute so another thread can cancel the blocking call.
        if (holder != null && holder.length > 0) {
            holder[0] = new IRequestHolder() {
                @Override
                public void abort() {
                    call.cancel();
                }
            };
        }
        SsResponse<TypedInput> response = call.execute();
        if (response == null) {
            //fail
            resultData = new byte[1];
            resultData[0] = 0;
            return resultData;
        }

        if (extraInfo != null) {
            List<com.bytedance.retrofit2.client.Header> resHead = response.headers();
            if (resHead != null && resHead.size() > 0) {
                for (com.bytedance.retrofit2.client.Header header : resHead) {
                    extraInfo.put(header.getName(), header.getValue());
                }
            }
        }
        TypedInput body = response.body();
        long len = 0;
        if (body != null) {
            len = body.length();
        }
        if (body != null && len != 0) {
            InputStream is = body.in();
            try {
                // Integer.MAX_VALUE and a null handler are passed here, where downloadBytes passes
                // its what value and an abort-capable handler.
                resultData = StreamParser.stream2ByteArray(Integer.MAX_VALUE, is, len, null);
            } finally {
                StreamParser.safeClose(is);
            }
            // Content-Type is read from the raw response's first matching header; if it is absent,
            // containType stays null for the binary test.
            Header respHeader = response.raw().getFirstHeader("Content-Type");
            String containType = null;
            if(respHeader != null){
                containType = respHeader.getValue();
            }
            if (StreamParser.testIsSSBinary(containType)) {
                // Decodes resultData in place over its full length, so the same array is returned.
                StreamParser.decodeSSBinary(resultData, resultData.length);
            }
        }
        if (null == resultData) {
            resultData = new byte[0];
        }


        return resultData;
    }

    /**
     * Appends If-None-Match and If-Modified-Since for each non-empty value; a null list does
     * nothing. The values normally come from headers saved earlier by copyCacheHeaders.
     */
    public static void addConditionalHeaders(
            List<com.bytedance.retrofit2.client.Header> headers,
            String eTag,
            String lastModified) {
        if (null == headers) {
            return;
        }
        if (!StringUtils.isEmpty(eTag)) {
            headers.add(new Header("If-None-Match", eTag));
        }
        if (!StringUtils.isEmpty(lastModified)) {
            headers.add(new Header("If-Modified-Since", lastModified));
        }
    }

    /**
     * Copies the ETag, Last-Modified and Cache-Control headers into the holder, matching their
     * names in any case. A null holder or a response without headers does nothing. response itself
     * must be non-null, since its headers are read before any check.
     */
    public static void copyCacheHeaders(
            SsResponse<String> response,
            com.alvabex.android.foundation.network.message.HeaderHolder headerHolder) {
        if (headerHolder == null) {
            return;
        }
        List<com.bytedance.retrofit2.client.Header> headerList = response.headers();
        if (headerList == null || headerList.isEmpty()) {
            return;
        }

        for (com.bytedance.retrofit2.client.Header header : headerList) {
            final String headerName = header.getName();
            if ("ETag".equalsIgnoreCase(headerName)
                    || "Last-Modified".equalsIgnoreCase(headerName)
                    || "Cache-Control".equalsIgnoreCase(headerName)) {
                headerHolder.addHeader(new BasicHeader(header.getName(), header.getValue()));
            }
        }
    }

    /**
     * Returns null for a null value or one with no elements. Otherwise the first element's name
     * becomes the MIME type. Its first parameter named charset, matched in any case, becomes the
     * charset; if there is none, the charset is null.
     */
    public static Pair<String, String> parseContentType(String contentType) {
        String mimeType = null;
        String charsetType = null;
        Pair<String, String> defaultType = null;
        if (contentType == null) {
            return defaultType;
        }
        final BasicHeader header = new BasicHeader("Content-Type", contentType);
        final HeaderElement[] elems = header.getElements();
        if (elems.length == 0) {
            return defaultType;
        }

        final HeaderElement elem = elems[0];
        mimeType = elem.getName();
        final HeaderParam[] params = elem.getParameters();
        final int len = params != null ? params.length : 0;
        for (int i = 0; i < len; i++) {
            final HeaderParam param = params[i];
            if ("charset".equalsIgnoreCase(param.getName())) {
                charsetType = param.getValue();
                break;
            }
        }
        return new Pair<>(mimeType, charsetType);
    }

    /**
     * extract max-age from cache-control header
     */
    public static long extractMaxAge(
            com.alvabex.android.foundation.network.message.HeaderHolder headerHolder) {
        // -1 means no usable max-age, both here and for a missing Cache-Control header.
        if (headerHolder == null) {
            return -1;
        }
        final com.alvabex.android.foundation.network.Header cacheControl =
                headerHolder.getFirstHeader("Cache-Control");
        if (cacheControl == null) {
            return -1;
        }
        // Stays -1 when the directive is absent, has no value or does not parse. For example, a
        // value of "abc" makes parseLong throw, the catch logs it, and -1 is returned. The
        // directive name is compared case-sensitively, unlike the header names in
        // copyCacheHeaders.
        long maxAge = -1;
        try {
            final HeaderElement[] elements =
                    cacheControl.getElements();
            if (elements == null) {
                return maxAge;
            }
            for (HeaderElement element : elements) {
                if ("max-age".equals(element.getName())) {
                    final String maxAgeOfString = element.getValue();
                    if (maxAgeOfString != null) {
                        maxAge = Long.parseLong(maxAgeOfString);
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            Logger.w("NetworkUtilsCompat", "extract max-age exception: " + ex);
        }
        return maxAge;
    }

    /**
     * Sets both the connect and read timeouts to 15 * 1000 = 15000 ms; a null connection is
     * ignored.
     */
    public static void setTimeouts(URLConnection conn) {
        if (conn != null) {
            conn.setConnectTimeout(15 * 1000);
            conn.setReadTimeout(15 * 1000);
        }
    }

    /**
     * Builds the form parameter map for postList in list order. A repeated name keeps its first
     * position but takes its last value; a null or empty list gives an empty map.
     */
    private static Map<String, String> toHeaderMap(List<com.alvabex.android.foundation.network.message.NameValue> list) {
        Map<String, String> headerMap = new LinkedHashMap<>();
        if (list != null && !list.isEmpty()) {
            for (com.alvabex.android.foundation.network.message.NameValue block : list) {
                headerMap.put(block.getName(), block.getValue());
            }
        }
        return headerMap;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the compiler asks for no throws
        // clause. The cast is erased at runtime, so the original exception is thrown unchanged.
        // The method never returns; callers write throw sneakyThrow(ex) only so the compiler sees
        // that their code path ends there.
        throw (T) thrown;
    }
}
