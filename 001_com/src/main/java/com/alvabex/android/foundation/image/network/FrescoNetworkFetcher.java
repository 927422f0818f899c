/*
 * Downloads encoded images for the Fresco pipeline over either a TTNet service call or OkHttp;
 * each fetch picks its path from a static flag and the app config. A TimedFetchState carries the
 * timestamps of one fetch: startTime is set when the fetch starts, responseTime when a response
 * arrives, and endTime when Fresco reports completion; buildExtraMap turns these into timing
 * figures. Both paths register a cancellation hook on the producer context, may start CDN
 * bandwidth sampling and stop it again, and pass the body stream to Fresco's callback. Afterwards
 * they report to the static MetricsListener and to the priority-filtered StatsReporter. A positive
 * rangeOffset asks the server to resume from that byte.
 */
package com.alvabex.android.foundation.image.network;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.common.utility.concurrent.TTExecutors;
import com.bytedance.frameworks.baselib.network.connectionclass.CdnDeviceBandwidthSampler;
import com.bytedance.frameworks.baselib.network.http.BaseHttpRequestInfo;
import com.bytedance.frameworks.baselib.network.http.NetworkParams;
import com.bytedance.frameworks.baselib.network.http.exception.HttpResponseException;
import com.bytedance.frameworks.baselib.network.http.parser.StreamParser;
import com.bytedance.frameworks.baselib.network.http.util.UrlUtils;
import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.ExpandCallback;
import com.bytedance.retrofit2.IMetricsCollect;
import com.bytedance.retrofit2.IRequestInfo;
import com.bytedance.retrofit2.RequestBuilder;
import com.bytedance.retrofit2.SsResponse;
import com.bytedance.retrofit2.client.Header;
import com.bytedance.retrofit2.mime.TypedInput;
import com.bytedance.ttnet.INetworkApi;
import com.bytedance.ttnet.config.AppConfig;
import com.bytedance.ttnet.http.HttpRequestInfo;
import com.bytedance.ttnet.http.RequestContext;
import com.bytedance.ttnet.utils.RetrofitUtils;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.producers.BaseNetworkFetcher;
import com.facebook.imagepipeline.producers.BaseProducerContextCallbacks;
import com.facebook.imagepipeline.producers.Consumer;
import com.facebook.imagepipeline.producers.FetchState;
import com.facebook.imagepipeline.producers.NetworkFetcher;
import com.facebook.imagepipeline.producers.ProducerContext;
import com.alvabex.android.foundation.image.FrescoUtilsImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class FrescoNetworkFetcher extends BaseNetworkFetcher {
    /**
     * Static, so one listener serves every fetcher instance; while it is null, no onFetchRecorded
     * or onFetchFinished events are sent.
     */
    static MetricsListener metricsListener;
    /**
     * When true, fetchImage routes every fetch to OkHttp, whatever the app config says.
     */
    private static boolean ttnetDisabled;
    /**
     * Runs call.cancel() when cancellation is requested on the main thread, so the main thread
     * does not run the cancel itself.
     */
    Executor executor = TTExecutors.getIOThreadPool();
    /**
     * Used only by reportStats, which does nothing while this is null.
     */
    private StatsReporter statsReporter;

    /**
     * Times are SystemClock.elapsedRealtime() milliseconds; endTime stays 0 until recordFetchEnd
     * runs. A positive rangeOffset adds a "bytes=N-" Range header on both network paths.
     */
    public static class TimedFetchState extends FetchState {
        public long startTime;
        public long responseTime;
        public long endTime;
        public long rangeOffset;

        public TimedFetchState(Consumer<EncodedImage> consumer, ProducerContext context) {
            super(consumer, context);
        }
    }

    public static void setMetricsListener(MetricsListener listener) {
        metricsListener = listener;
    }

    public TimedFetchState newFetchState(Consumer<EncodedImage> consumer, ProducerContext context) {
        return new TimedFetchState(consumer, context);
    }

    /**
     * A null state returns at once and the callback is never invoked; otherwise exactly one of the
     * two network paths handles the fetch.
     */
    public void fetchImage(TimedFetchState state, Callback callback) {
        if (state == null) {
            return;
        }
        if (ttnetDisabled || !AppConfig.getInstance(FrescoUtilsImpl.getAppContext()).isImageTtnetEnabled()) {
            fetchWithOkHttp(state, callback);
        } else {
            fetchWithTtnet(state, callback);
        }
    }


    /**
     * Reached through onFetchCompletion; the int argument is ignored. Both success paths compute
     * endTime - startTime right after callback.onResponse returns, so their cost figure depends on
     * endTime being set by then.
     */
    public void recordFetchEnd(TimedFetchState state, int i) {
        state.endTime = SystemClock.elapsedRealtime();
    }

    /**
     * @return extra map. structure: {"queue_time": "", "fetch_time":"","total_time":"", "image_size":""}, for instance, {"queue_time": "12", "fetch_time": "22","total_time": "34","image_size":"10003"},.
     */
    public Map<String, String> buildExtraMap(TimedFetchState state, int byteSize) {
        // Example: startTime 1000, responseTime 1012 and endTime 1034 give queue_time 12,
        // fetch_time 22 and total_time 34. queue_time runs from the fetch start to the arrival of
        // the response, so it includes connection and server time, not just local queuing.
        Map<String, String> extra = new HashMap(4);
        extra.put("queue_time", Long.toString(state.responseTime - state.startTime));
        extra.put("fetch_time", Long.toString(state.endTime - state.responseTime));
        extra.put("total_time", Long.toString(state.endTime - state.startTime));
        extra.put("image_size", Integer.toString(byteSize));
        return extra;
    }

    /**
     * The TTNet path splits the URL into a base and a query-less path, builds a service for the
     * base and enqueues downloadFile. It then delivers the response body to the callback inside
     * onAsyncResponse. Any failure in setup, including a null URI, an empty URL, an unparsable URL
     * or a missing service, ends in callback.onFailure with an IOException.
     */
    private void fetchWithTtnet(TimedFetchState state, final Callback callback) {
        state.startTime = SystemClock.elapsedRealtime();

        Uri uri = state.getUri();
        if (uri == null) {
            callback.onFailure(new IOException("no image uri"));
            return;
        }

        String url = uri.toString();
        if (StringUtils.isEmpty(url)) {
            callback.onFailure(new IOException("empty image url"));
            return;
        }

        try {
            LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
            // A null result means the URL could not be split into base and path: nothing is
            // requested and the fetch fails. The LinkedHashMap keeps the parameter order that is
            // passed to downloadFile.
            Pair<String, String> ret = UrlUtils.parseUrl(url, map);
            if (ret == null) {
                callback.onFailure(new IOException("cannot parse image url " + url));
                return;
            }

            String baseUrl = ret.first;
            String getPathNoQuery = ret.second;
            // The service is bound to the base URL only; the path and the parsed parameters go
            // into downloadFile. A null service fails the fetch in the else branch below.
            INetworkApi service = RetrofitUtils.createSsService(baseUrl, INetworkApi.class);
            final RequestContext requestContext = new DefaultRequestContext();
            List<Header> headers = null;

            // Example: a rangeOffset of 5000 sends "Range: bytes=5000-", asking for everything
            // from byte 5000 on.
            if (state.rangeOffset > 0) {
                headers = new LinkedList<>();
                headers.add(new Header("Range", "bytes=" + state.rangeOffset + "-"));
            }

            if (Logger.debug()) {
                Logger.d("FrescoNetworkFetcher", "request image url = " + url);
            }

            if (service != null) {
                // The same requestContext object is passed on to fillRemoteIp later, which reads
                // its remoteIp as a fallback source.
                final Call<TypedInput> call = service.downloadFile(
                        false, -1, getPathNoQuery, map, headers, requestContext);

                // If cancellation is requested on the main thread, the cancel is handed to the IO
                // executor; on any other thread it runs inline.
                state.getContext().addCallbacks(
                        new BaseProducerContextCallbacks() {
                            @Override
                            public void onCancellationRequested() {
                                if (Looper.myLooper() != Looper.getMainLooper()) {
                                    call.cancel();
                                } else {
                                    executor.execute(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    call.cancel();
                                                }
                                            });
                                }
                            }
                        });

                // Cdn network quality sampling
                boolean cdnSampling = false;
                NetworkParams.CdnConnectionQualitySamplerHook connectionQualitySamplerHook = NetworkParams.getCdnConnectionQualitySamplerHook();
                // Sampling starts only when a hook is installed and approves this URL. Once
                // started, it is stopped both in the finally of onAsyncResponse and in onFailure,
                // so each outcome of the call stops it.
                if (connectionQualitySamplerHook != null && connectionQualitySamplerHook.cdnShouldSampling(url)) {
                    CdnDeviceBandwidthSampler deviceBandwidthSampler = CdnDeviceBandwidthSampler.getInstance();
                    deviceBandwidthSampler.startSampling();
                    cdnSampling = true;
                }

                // Final copies let the anonymous callback below capture these values.
                final boolean finalCdnSampling = cdnSampling;
                final TimedFetchState finalState = state;
                final Call<TypedInput> finalCall = call;
                // The fields requestInfo and readCompleteTime belong to this one call and are
                // shared by onAsyncResponse, onFailure and reportFailure. All real work happens in
                // onAsyncResponse, while onResponse and onAsyncPreRequest do nothing.
                call.enqueue(new ExpandCallback<TypedInput>() {
                    HttpRequestInfo requestInfo = null;
                    long readCompleteTime = -1;

                    @Override
                    public void onAsyncPreRequest(RequestBuilder requestBuilder) {
                    }

                    @Override
                    public void onResponse(Call<TypedInput> call, SsResponse<TypedInput> response) {
                    }

                    @Override
                    public void onAsyncResponse(Call<TypedInput> call, SsResponse<TypedInput> response) {
                        InputStream is = null;

                        try {

                            // Wall-clock time, unlike the elapsedRealtime values in the state; it
                            // feeds requestInfo.completeReadResponse.
                            readCompleteTime = System.currentTimeMillis();
                            // A null response returns without calling the callback; the finally
                            // block still stops sampling and cancels the call.
                            if (response == null) {
                                return;
                            }

                            // request info
                            Object extra = response.raw().getExtraInfo();
                            if (extra instanceof HttpRequestInfo) {
                                requestInfo = (HttpRequestInfo) extra;
                            }

                            finalState.responseTime = SystemClock.elapsedRealtime();

                            final TypedInput body = response.body();

                            // A non-2xx status is thrown here, so it goes through the catch to
                            // reportFailure, which fails the callback and records the metrics.
                            if (!response.isSuccessful()) {
                                throw new IOException("Unexpected HTTP code " + response.code());
                            }

                            is = body.in();
                            long contentLength = body.length();

                            // An unknown (negative) length becomes 0. A ranged request whose reply
                            // is not 206 Partial Content also becomes 0, since the body then does
                            // not match the requested range. Example: rangeOffset 5000 with a 200
                            // reply gives length 0.
                            if (contentLength < 0 || (finalState.rangeOffset > 0 && response.code() != 206)) {
                                contentLength = 0;
                            }

                            // The stream is closed in the finally block once this returns, so the
                            // consumer must read it inside onResponse.
                            callback.onResponse(is, (int) contentLength);

                            JSONObject extraJSON = new JSONObject();
                            extraJSON.put("image_size", contentLength);
                            // Errors from metrics collection are swallowed here. Otherwise the
                            // outer catch would call reportFailure and fail the callback after the
                            // image was already delivered.
                            try {
                                if (call instanceof IMetricsCollect) {
                                    ((IMetricsCollect) call).doCollect();
                                }
                            } catch (Throwable throwable) {

                            }

                            // The success path adds read and end times and the remote IP to the
                            // request info before it goes to the listener.
                            if (requestInfo != null) {
                                requestInfo.completeReadResponse = readCompleteTime;
                                requestInfo.requestEnd = System.currentTimeMillis();
                                fillRemoteIp(requestInfo, response.headers(), requestContext, null);
                            }

                            if (metricsListener != null) {
                                metricsListener.onFetchRecorded(finalState.endTime - finalState.startTime, finalState.startTime, response.raw().getUrl(), requestInfo, null, extraJSON);
                            }

                            reportStats(finalState, true, finalState.endTime - finalState.startTime);
                        } catch (Exception e) {
                            // Any exception from the steps above goes here, including an HTTP
                            // error status, a stream error or one thrown by the callback.
                            reportFailure(response, e);

                        } finally {
                            if (finalCdnSampling) {
                                CdnDeviceBandwidthSampler deviceBandwidthSampler = CdnDeviceBandwidthSampler.getInstance();
                                deviceBandwidthSampler.stopSampling();
                            }

                            // The stream is closed and the call cancelled after each response;
                            // errors during this cleanup are ignored.
                            try {
                                StreamParser.safeClose(is);
                                if (call != null) {
                                    call.cancel();
                                }
                            } catch (Throwable throwable) {

                            }
                        }

                    }

                    @Override
                    public void onFailure(Call<TypedInput> call, Throwable throwable) {
                        // Transport-level failure; no response exists, so the report gets a null
                        // response. A non-Exception Throwable is wrapped and keeps its message and
                        // cause.
                        readCompleteTime = System.currentTimeMillis();

                        // Cdn Sample
                        if (finalCdnSampling) {
                            CdnDeviceBandwidthSampler.getInstance().stopSampling();
                        }

                        reportFailure(null, throwable instanceof Exception ? (Exception) throwable : new Exception(throwable.getMessage(), throwable.getCause()));
                    }

                    // The callback is notified first, for every non-null exception. A 304 status
                    // and IOExceptions whose message is "request canceled", "Canceled" or "network
                    // not available" then return without further reporting. Otherwise the request
                    // info is filled and reportTtnetResult runs. Every error in between is
                    // swallowed.
                    private void reportFailure(SsResponse response, Exception throwable) {
                        if (throwable == null) {
                            return;
                        }
                        try {
                            try {
                                callback.onFailure(throwable);
                            } catch (Throwable ttt) {
                            }

                            if (throwable instanceof HttpResponseException) {
                                HttpResponseException ex = (HttpResponseException) throwable;
                                if (ex != null && ex.getStatusCode() == 304) {
                                    return;
                                }

                            }

                            if (throwable instanceof IOException && "request canceled".equals(throwable.getMessage())) {
                                return;
                            }

                            if (throwable instanceof IOException && "Canceled".equals(throwable.getMessage())) {
                                return;
                            }

                            if (throwable instanceof IOException && "network not available".equals(throwable.getMessage())) {
                                return;
                            }

                            // 请求类型
                            if (requestInfo == null && (finalCall instanceof IRequestInfo)) {
                                Object ttnetInfo = ((IRequestInfo) finalCall).getRequestInfo();
                                if (ttnetInfo instanceof HttpRequestInfo) {
                                    requestInfo = (HttpRequestInfo) ttnetInfo;
                                }
                            }

                            if (finalCall instanceof IMetricsCollect) {
                                ((IMetricsCollect) finalCall).doCollect();
                            }

                            // Remote IP
                            fillRemoteIp(requestInfo, response != null ? response.headers() : null, requestContext, throwable);

                            // 请求完成时间、解析excption
                            if (requestInfo != null) {
                                requestInfo.requestEnd = System.currentTimeMillis();
                                // A read time already recorded from the response is kept; only a
                                // missing one (0 or below) takes the failure time.
                                if (requestInfo.completeReadResponse <= 0) {
                                    requestInfo.completeReadResponse = readCompleteTime;
                                }

                                // The exception message is stored under "ex" in the extra info
                                // sent with the report.
                                if (requestInfo.extraInfo != null) {
                                    try {
                                        requestInfo.extraInfo.put("ex", throwable.getMessage());
                                    } catch (Throwable throwable1) {

                                    }
                                }
                            }

                            reportTtnetResult(response, finalState, throwable, requestInfo);
                        } catch (Throwable throwable1) {

                        }
                    }
                });
            } else {
                // A null service fails the fetch and names the base URL in the message.
                callback.onFailure(new IOException("no network service for " + baseUrl));
            }
        } catch (Exception e) {
            // Exceptions thrown during setup, such as from URL parsing or service creation, fail
            // the fetch rather than escaping to the caller.
            callback.onFailure(e);
        }
    }

    /**
     * Fills requestInfo.remoteIp only when it is empty. The sources are tried in order: the
     * x-net-info.remoteaddr header, then requestContext.remoteIp, then the exception message via
     * parseRemoteIp. The value found is copied to requestInfo.reqContext as well; when all sources
     * are empty nothing changes, and any error is ignored.
     */
    static void fillRemoteIp(BaseHttpRequestInfo requestInfo, List<Header> headers, RequestContext requestContext, Exception throwable) {
        if (requestInfo == null) {
            return;
        }

        try {
            if (!StringUtils.isEmpty(requestInfo.remoteIp)) {
                return;
            }

            String remoteIp = null;
            if (headers != null && headers.size() > 0) {
                // The header name is matched case-insensitively and the loop does not break, so if
                // the header repeats, the last value wins.
                for (Header header : headers) {
                    if ("x-net-info.remoteaddr".equalsIgnoreCase(header.getName())) {
                        remoteIp = header.getValue();
                    }
                }
            }

            if (StringUtils.isEmpty(remoteIp) && requestContext != null) {
                remoteIp = requestContext.remoteIp;
            }


            if (StringUtils.isEmpty(remoteIp)) {
                remoteIp = parseRemoteIp(throwable);
            }

            if (StringUtils.isEmpty(remoteIp)) {
                return;
            }

            if (requestInfo != null) {
                requestInfo.remoteIp = remoteIp;
                if (requestInfo.reqContext != null) {
                    requestInfo.reqContext.remoteIp = remoteIp;
                }
            }
        } catch (Throwable throwable1) {

        }
    }


    /**
     * Reports a failed TTNet fetch to the stats reporter and to listener.onFetchFinished. The URL
     * is the response's final URL if there is a response, otherwise the state's URI. Example cost:
     * startTime 1000 with endTime still 0 gives -1000, so the cost falls back to the current
     * elapsedRealtime minus 1000.
     */
    void reportTtnetResult(SsResponse response, TimedFetchState state, Throwable throwable, HttpRequestInfo requestInfo) {
        if (state != null) {
            try {
                long requestStartTime = state.startTime;
                long requestCost = (state.endTime - state.startTime);
                requestCost = requestCost <= 0 ? (SystemClock.elapsedRealtime() - state.startTime) : requestCost;

                String baseUrl = null;
                if (StringUtils.isEmpty(baseUrl)) {
                    baseUrl = (response != null) ? response.raw().getUrl() : state.getUri().toString();
                }

                if (Logger.debug() && throwable != null) {
                    Logger.d("FrescoNetworkFetcher", "exception for ttnet response url = " + baseUrl + " exception = " + throwable.toString());
                }

                reportStats(state, false, requestCost);
                if (metricsListener != null) {
                    metricsListener.onFetchFinished(requestCost, requestStartTime, baseUrl, requestInfo, throwable, null);
                }
            } catch (Throwable throwable1) {

            }
        }
    }

    /**
     * The OkHttp path: a null-returning or empty filterUrl result falls back to the raw URI
     * string. noStore tells OkHttp's own cache not to keep the response.
     */
    private void fetchWithOkHttp(final TimedFetchState state, final NetworkFetcher.Callback callback) {
        state.startTime = SystemClock.elapsedRealtime();
        final Uri uri = state.getUri();

        Request.Builder requestBuilder = new Request.Builder();
        if (state.rangeOffset > 0) {
            requestBuilder.header("Range", "bytes=" + state.rangeOffset + "-");
        }

        String filterUrl = NetworkParams.filterUrl(uri.toString());
        if (StringUtils.isEmpty(filterUrl)) {
            filterUrl = uri.toString();
        }

        CacheControl cacheControl = new CacheControl.Builder().noStore().build();
        requestBuilder.cacheControl(cacheControl);

        Request request = requestBuilder.url(filterUrl).get().build();
        enqueueOkHttpCall(state, callback, request);
    }

    /**
     * Wires cancellation and CDN sampling around an OkHttp call, then delivers the body or reports
     * the failure. The state, the callback and the request must all be non-null here.
     */
    protected void enqueueOkHttpCall(final TimedFetchState state, final NetworkFetcher.Callback callback, Request request) {
        final okhttp3.Call call = OkHttpClientHolder.getClient().newCall(request);
        state.getContext().addCallbacks(
                new BaseProducerContextCallbacks() {
                    @Override
                    public void onCancellationRequested() {
                        // As on the TTNet path, a cancel requested on the main thread is moved
                        // onto the IO executor.
                        if (Looper.myLooper() != Looper.getMainLooper()) {
                            call.cancel();
                        } else {
                            executor.execute(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            call.cancel();
                                        }
                                    });
                        }
                    }
                });

        // Cdn network quality sampling
        boolean cdnSampling = false;
        NetworkParams.CdnConnectionQualitySamplerHook connectionQualitySamplerHook = NetworkParams.getCdnConnectionQualitySamplerHook();
        // The sampling decision uses the request's final URL, which is the filtered URL built in
        // fetchWithOkHttp.
        if (connectionQualitySamplerHook != null && connectionQualitySamplerHook.cdnShouldSampling(request.url().toString())) {
            CdnDeviceBandwidthSampler deviceBandwidthSampler = CdnDeviceBandwidthSampler.getInstance();
            deviceBandwidthSampler.startSampling();
            cdnSampling = true;
        }

        final boolean finalCdnSampling = cdnSampling;
        call.enqueue(
                new okhttp3.Callback() {
                    @Override
                    public void onResponse(okhttp3.Call call, Response response) {
                        String remoteIp = null;
                        try {
                            // The remote address header is read before any other processing; a
                            // failure here only leaves remoteIp null.
                            remoteIp = response != null ? response.header("x-net-info.remoteaddr") : null;
                        } catch (Exception e) {
                        }
                        ResponseBody body = null;
                        try {
                            state.responseTime = SystemClock.elapsedRealtime();
                            body = response.body();
                            // A non-success status is reported as a failure and returns; the
                            // finally still stops sampling and closes the body.
                            if (!response.isSuccessful()) {
                                reportOkHttpFailure(response, state, call, new IOException("Unexpected HTTP code " + response), callback);
                                return;
                            }

                            long contentLength = body.contentLength();

                            // Same length rule as on the TTNet path: unknown length, or a range
                            // request answered without 206, gives 0.
                            if (contentLength < 0 || (state.rangeOffset > 0 && response.code() != 206)) {
                                contentLength = 0;
                            }

                            // The body is closed in finally after this returns, so the consumer
                            // must finish reading the stream inside onResponse.
                            callback.onResponse(body.byteStream(), (int) contentLength);

                            JSONObject extraJSON = new JSONObject();
                            extraJSON.put("image_size", contentLength);
                            // A fresh HttpRequestInfo carrying only the remote IP stands in for
                            // the TTNet request info in the listener call.
                            HttpRequestInfo info = new HttpRequestInfo();
                            info.remoteIp = remoteIp;
                            if (metricsListener != null) {
                                metricsListener.onFetchRecorded(state.endTime - state.startTime, state.startTime, request.url().toString(), info, null, extraJSON);
                            }

                            reportStats(state, true, state.endTime - state.startTime);
                        } catch (Exception e) {
                            reportOkHttpFailure(response, state, call, e, callback);
                        } finally {
                            if (finalCdnSampling) {
                                CdnDeviceBandwidthSampler deviceBandwidthSampler = CdnDeviceBandwidthSampler.getInstance();
                                deviceBandwidthSampler.stopSampling();
                            }
                            if (body != null) {
                                try {
                                    body.close();
                                } catch (Exception e) {
                                    Logger.w("OkHttpNetworkFetchProducer", "Exception when closing response body", e);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        // Sampling started for this call is stopped here, because onResponse and
                        // its finally block do not run on this path.
                        if (finalCdnSampling) {
                            CdnDeviceBandwidthSampler deviceBandwidthSampler = CdnDeviceBandwidthSampler.getInstance();
                            deviceBandwidthSampler.stopSampling();
                        }
                        reportOkHttpFailure(null, state, call, e, callback);
                    }
                });
    }

    /**
     * Notifies the callback first, then reports metrics and stats for a failed OkHttp fetch. The
     * remote IP comes from the response header, or from the exception message when the header is
     * empty. The URL is the response's request URL if present, otherwise the state's URI. Cost
     * uses the same fallback as reportTtnetResult, and all errors are swallowed.
     */
    void reportOkHttpFailure(Response response, TimedFetchState state, okhttp3.Call call, Exception e, NetworkFetcher.Callback callback) {
        try {
            callback.onFailure(e);
            if (state != null) {
                String remoteIp = null;
                String url = null;
                try {
                    remoteIp = response != null ? response.header("x-net-info.remoteaddr") : null;

                    try {
                        url = response != null ? response.request().url().toString() : null;
                    } catch (Exception ex) {
                    }
                } catch (Exception ex) {
                }

                if (StringUtils.isEmpty(remoteIp)) {
                    remoteIp = parseRemoteIp(e);
                }

                long requestStartTime = state.startTime;
                long requestCost = (state.endTime - state.startTime);
                requestCost = requestCost <= 0 ? (SystemClock.elapsedRealtime() - state.startTime) : requestCost;
                if (StringUtils.isEmpty(url)) {
                    url = state.getUri().toString();
                }


                if (Logger.debug() && e != null) {
                    Logger.d("FrescoNetworkFetcher", "exception for ok3 response url = " + url + " exception = " + e.toString());
                }

                HttpRequestInfo info = new HttpRequestInfo();
                info.remoteIp = remoteIp;
                if (metricsListener != null) {
                    metricsListener.onFetchFinished(requestCost, requestStartTime, url, info, e, null);
                }

                reportStats(state, false, requestCost);
            }
        } catch (Throwable throwable) {
        }
    }

    // The remote IP is the first '|'-separated part of the exception message.
    private static String parseRemoteIp(Throwable throwable) {
        // Example: a message "host|reason" splits into two parts and returns "host". A message
        // without '|' yields one part and returns "". A null message throws inside the try and
        // also returns "".
        if (throwable == null) {
            return "";
        }
        try {
            if (throwable != null) {
                String message = throwable.getMessage();
                String[] array = message.split("\\|");
                if (array != null && array.length >= 2) {
                    if (Logger.debug()) {
                        Logger.d("OkHttpNetworkFetchProducer", "getHostAddress remoteIp = " + array[0]);
                    }
                    return array[0];
                }
            }
        } catch (Throwable throwable1) {
        }
        return "";
    }

    /**
     * A priority comes only from a caller context that is a UrlPriorityMap, looked up by the full
     * URI string. Any missing piece gives -1.
     */
    private int getUrlPriority(TimedFetchState state) {
        if (state == null || state.getContext() == null || state.getContext().getCallerContext() == null) {
            return -1;
        }
        Object object = state.getContext().getCallerContext();

        if (object instanceof UrlPriorityMap) {
            Uri uri = state.getUri();
            if (uri != null) {
                return ((UrlPriorityMap) object).getPriority(uri.toString());
            }
        }
        return -1;
    }

    /**
     * These overrides adapt Fresco's untyped BaseNetworkFetcher calls to the typed methods. The
     * casts hold because createFetchState always builds a TimedFetchState.
     */
    @Override
    public FetchState createFetchState(Consumer consumer, ProducerContext context) {
        return newFetchState(consumer, context);
    }

    @Override
    public void fetch(FetchState state, Callback callback) {
        fetchImage((TimedFetchState) state, callback);
    }

    @Override
    public void onFetchCompletion(FetchState state, int i) {
        recordFetchEnd((TimedFetchState) state, i);
    }

    @Override
    public Map getExtraMap(FetchState state, int byteSize) {
        return buildExtraMap((TimedFetchState) state, byteSize);
    }

    /**
     * Priority 1 reports with the flag true, priority 0 with false, and any other value, including
     * the -1 default, reports nothing. getUrlPriority may be evaluated twice.
     */
    void reportStats(TimedFetchState state, boolean success, long requestCost) {
        if (statsReporter != null) {
            if (getUrlPriority(state) == 1) {
                statsReporter.report(state.getUri().toString(), success, requestCost, true);
            } else if (getUrlPriority(state) == 0) {
                statsReporter.report(state.getUri().toString(), success, requestCost, false);
            }
        }
    }

    /**
     * onFetchRecorded fires on success with an image_size JSON object; onFetchFinished fires on
     * failure with a null JSON object. In both, apiName receives the image URL.
     */
    public interface MetricsListener {
        void onFetchRecorded(long fetchTime, long requestTime, String apiName, HttpRequestInfo requestInfo, Throwable throwable, JSONObject extraJSON);

        void onFetchFinished(long fetchTime, long requestTime, String apiName, HttpRequestInfo requestInfo, Throwable throwable, JSONObject extraJSON);
    }
}
