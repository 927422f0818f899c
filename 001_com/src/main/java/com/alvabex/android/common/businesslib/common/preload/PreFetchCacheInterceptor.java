/*
 * Shares one network response between a prefetch request and a later request that wants its
 * result. A request whose PRE_FETCH_XG header is "1" goes through the chain, and a marked copy of
 * its result is put in a static blocking queue. A request whose PRE_RETCH_TAKE_XG header is "1"
 * waits up to five seconds to take that copy instead of calling the network. A static atomic state
 * moves 0 → 1 on the store, 1 → 2 on the take and 2 → 3 once the take has polled, so the store
 * must start before the take, and each runs at most once because nothing shown resets the state.
 * Take outcomes are sent as analytics events on a background pool, and insertRetryResponse and
 * clearCache let outside code replace or drop the queued copy.
 */
package com.alvabex.android.common.businesslib.common.preload;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.concurrent.TTExecutors;
import com.bytedance.retrofit2.SsResponse;
import com.bytedance.retrofit2.client.Header;
import com.bytedance.retrofit2.client.Request;
import com.bytedance.retrofit2.client.Response;
import com.bytedance.retrofit2.intercept.Interceptor;
import com.bytedance.retrofit2.mime.TypedString;
import com.bytedance.ttnet.utils.RetrofitUtils;
import com.facebook.net.RetryInterceptManager;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.ss.android.common.lib.AppLogNewUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class PreFetchCacheInterceptor implements Interceptor {

  private static final String TAG = "DATA_PRE_TTNetCacheInterceptor";
  private static final String PRE_FETCH_XG = "PRE_FETCH_XG";
  private static final String PRE_FETCH_NOW_XG = "PRE_FETCH_NOW_XG";
  private static final String PRE_RETCH_TAKE_XG = "PRE_RETCH_TAKE_XG";
  /**
   * Values of state: start, store begun, take waiting on the queue, take finished; launchState
   * only ever uses the first two.
   */
  private static final int PRE_FETCH_START_STATE = 0;
  private static final int PRE_FETCH_STATE = 1;
  private static final int PRE_TAKE_STATE = 2;
  private static final int PRE_TAKE_END_STATE = 3;

  /**
   * Queue the take polls; a failed store only adds an entry when it is empty, and
   * insertRetryResponse clears it before adding.
   */
  private static final BlockingDeque<SsResponse> responseCache = new LinkedBlockingDeque<>();

  /**
   * Shared by all threads using the single instance; compare-and-set transitions keep the store
   * and the take from each running more than once.
   */
  private static AtomicInteger state =
      new AtomicInteger(PRE_FETCH_START_STATE);
  /**
   * Only read into event payloads as launch_state; markLaunched moves it from 0 to 1.
   */
  private static final AtomicInteger launchState =
        new AtomicInteger(PRE_FETCH_START_STATE);

  @Override
  public SsResponse intercept(Interceptor.Chain chain) throws RetryInterceptManager.RetryWrapException, IOException {
    Request request = chain.request();
    if (request == null) {
      return null;
    }
    // While a take is blocked on the queue (state 2), every request bypasses the cache logic.
    if (state.get() == PRE_TAKE_STATE) {
      return chain.proceed(chain.request());
    }
    if (hasHeader(PRE_FETCH_XG, request)) {
      Logger.d(TAG, "进入到 存操作 设置状态为 PRE_FETCH_STATE ");
      // Only the first marked request wins this 0 → 1 swap; later ones fall through to a plain
      // proceed at the end of the method.
      final boolean compareAndSet = state.compareAndSet(PRE_FETCH_START_STATE, PRE_FETCH_STATE);
      if (compareAndSet) {
        Logger.d(TAG, "进入到 存操作 设置状态 PRE_FETCH_STATE 成功");
        long startGetResponse = System.currentTimeMillis();
        SsResponse response;
        try {
          response = chain.proceed(chain.request());
        } catch (Exception e) {
          long costOnError = System.currentTimeMillis() - startGetResponse;
          Logger.e(TAG, "进入到 存操作 获取 response 失败，state=+" + state.get() + "cost = " + costOnError + "构造一个 e=" + e.getMessage());
          saveResponse(request, null);
          Logger.e(TAG, "NetworkUtilsCompat#executeGet error ", e);
          String uiReason = "executeGet error " + e.getMessage() + "cause ="
              + (e.getCause() == null ? "null" : e.getCause().getMessage());
          JSONObject ext = new JSONObject();
          try {
            ext.put("reason", uiReason);
            ext.put("launch_state", launchState.get());
          } catch (JSONException jsonException) {
            //ignore
          }
          sendEvent("preload_host_catch_error", ext);
          throw e;
        }
        Logger.i(TAG, "进入到 存操作 从网络获取  SsResponse =" + "cost = "
            + (System.currentTimeMillis() - startGetResponse));
        // The caller receives its own marked clone, built apart from the queued one, so both carry
        // PRE_FETCH_XG and a timestamp header.
        saveResponse(request, response);
        return cloneWithPreFetchHeaders(response, response.isSuccessful());
      } else {
        Logger.w(TAG, "存操作失败 设置状态为 PRE_FETCH_STATE 失败" + state.get());
      }
    } else if (hasHeader(PRE_RETCH_TAKE_XG, request)) {
      Logger.d(TAG, "进入到取操作  设置状态为 PRE_TAKE_STATE ");
      // The take only runs if a store has begun (state 1); if the store never started or a take
      // already ran, event -3 is sent and the request goes to the network.
      final boolean compareAndSet = state.compareAndSet(PRE_FETCH_STATE, PRE_TAKE_STATE);
      if (compareAndSet) {
        Logger.d(TAG, "进入到取操作  设置状态为 PRE_TAKE_STATE 成功 ");

        long startTime = SystemClock.elapsedRealtime();
        // Blocks for up to five seconds and leaves state at 3 whatever the outcome.
        Pair<SsResponse, String> pair = takeCachedResponse();
        SsResponse response = pair.first;

        if (response != null && response.isSuccessful()) {
          long cost = SystemClock.elapsedRealtime() - startTime;
          //耗时过短时,使用预取时记录的时间戳估算耗时
          if (cost <= 50) {
            long fetchTimestamp = parseFetchTimestamp(response);
            if (fetchTimestamp != -1) {
              cost = fetchTimestamp - startTime;
            }
          }
          reportPreloadEvent(1, null, cost);
        } else {
          // A null response takes the reason from takeCachedResponse; an error entry uses its raw
          // reason text.
          String uiReason =
              response == null ? pair.second : "response error = "
                  + (response.raw() == null ? "response.raw is null" : response.raw().getReason());
          long cost = SystemClock.elapsedRealtime() - startTime;
          //耗时过短时,使用预取时记录的时间戳估算耗时
          if (cost <= 50) {
            long fetchTimestamp = parseFetchTimestamp(response);
            if (fetchTimestamp != -1) {
              cost = fetchTimestamp - startTime;
            }
          }
          reportPreloadEvent(-2, uiReason, cost);
          // With this setting on, a missing or failed prefetch falls back to a real network call;
          // otherwise the error entry, or null, is returned unchanged.
          if (AppSettings.getInstance().retryWhenTimeOut.enable()) {
            Logger.i(TAG, "进入到 取操作 没有等到数据 使用网络请求 或者数据为不可用数据,进而从网络进行获取 ");
            response = chain.proceed(chain.request());
          } else {
            Logger.d(TAG, "进入到 取操作 没有等到数据 不做任何处理");
          }
        }
        return response;

      } else {
        Logger.w(TAG, "取操作失败 设置状态为 PRE_TAKE_STATE 失败" + state.get());
        reportPreloadEvent(-3, "sState is finished " + state.get());
      }
    }
    // Requests carrying neither marker, and those that lost a state swap, pass through untouched.
    return chain.proceed(chain.request());
  }
  /**
   * A successful result is always queued. A null or unsuccessful result, or any result arriving
   * after state 3, is queued as an error copy only when the queue is empty, so it never lines up
   * behind an earlier entry.
   */
  private void saveResponse(Request request, SsResponse response) {
    Logger.i(TAG, "进入到 存操作 尝试保存 response " + state.get());
    if (state.get() == PRE_TAKE_END_STATE || response == null || !response.isSuccessful()) {
      Logger.i(TAG, "进入到 存操作 response 为空 或者 非  Successful"
          + " 设置 状态为 PRE_TAKE_END_STATE now state " + state.get());
      if (!responseCache.isEmpty()) {
        return;
      }
      SsResponse offerResponse;
      if (response == null) {
        // A thrown request has no response to clone, so a 404 error response with body "{}" is
        // built to let the poll still return something.
        offerResponse = buildEmptyResponse(request);
        Logger.i(TAG, "进入到 存操作 SsResponse 为空 构造一个错误的 offerResponse =" + offerResponse);
      } else {
        offerResponse = cloneWithPreFetchHeaders(response, false);
      }
      responseCache.offer(offerResponse);
      Logger.i(TAG, "进入到 存操作 存入 失败的 offerResponse =" + offerResponse);
      return;
    }
    SsResponse offerResponse = cloneWithPreFetchHeaders(response, true);
    responseCache.offer(offerResponse);
    Logger.i(TAG, "进入到 存操作 存入 成功的 SsResponse =" + response + " offerResponse =" + offerResponse);
  }

  /**
   * Replaces whatever is queued with a caller-supplied successful response. It skips responses
   * already carrying PRE_FETCH_XG, which includes every clone made here, and does nothing once the
   * take has finished.
   */
  public void insertRetryResponse(SsResponse response) {
    Logger.d(TAG, "存操作 进入尝试插入重连获取后的网络结果" + state.get());
    if (response == null || !response.isSuccessful() || state.get() == PRE_TAKE_END_STATE
        || response.raw() == null || response.raw().getFirstHeader(PRE_FETCH_XG) != null) {
      return;
    }
    if (!responseCache.isEmpty()) {
      responseCache.clear();
    }
    final SsResponse offerResponse = cloneWithPreFetchHeaders(response, response.isSuccessful());
    responseCache.offer(offerResponse);
    Logger.d(TAG, "存操作 插入重连获取后的网络结果 成功" + state.get() + "offerResponse = "+ offerResponse );
  }


  /**
   * The result has no PRE_FETCH_NOW_XG header, so parseFetchTimestamp gives -1 for it and the take
   * keeps its measured cost.
   */
  private SsResponse buildEmptyResponse(Request request) {
    TypedString typedBody = new TypedString("{}");
    List<Header> headers = new ArrayList<>();
    headers.add(new Header(PRE_FETCH_XG, "1"));
    List<Header> resultHeaders = Collections.unmodifiableList(headers);
    SsResponse offerResponse = SsResponse.error(typedBody, new Response(request.getUrl(),
        HttpURLConnection.HTTP_NOT_FOUND, "进入到 存操作 SsResponse 为空 构造一个错误的 offerResponse", resultHeaders,
        typedBody));
    Logger.i(TAG, "进入到 存操作 SsResponse 为空 构造一个错误的 offerResponse =" + offerResponse);
    return offerResponse;
  }

  /**
   * Returns the polled entry, or null on timeout or interrupt, paired with a reason. The reason is
   * only set when the entry is null, and the timeout or no-data text overwrites any interrupt
   * message.
   */
  private Pair<SsResponse, String> takeCachedResponse() {
    SsResponse cachedResponse = null;
    long start = System.currentTimeMillis();
    String uiReason = null;
    try {
      cachedResponse = responseCache.poll(5, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Logger.i(TAG, "进入到取操作 SS_RESPONSES_CACHE.poll error" + e.getMessage());
      uiReason = "获取失败" + e.getMessage();
    }
    // From this point insertRetryResponse ignores new results, and anything left in the queue
    // after the poll is dropped below.
    state.set(PRE_TAKE_END_STATE);
    long cost = System.currentTimeMillis() - start;
    Logger.i(TAG, "进入到取操作 耗时cost = " + cost + "offerResponse" + (cachedResponse == null ? "" : cachedResponse));
    if (cachedResponse != null) {
      Logger.i(TAG, "进入到取操作 成功 offerResponse" + cachedResponse);
    } else {
      // A null result after 5000 ms or more means the poll timed out; a shorter wait means it was
      // interrupted.
      uiReason = cost >= 5000 ? "等待超时" : "没有拿到数据";
      Logger.i(TAG, "进入到取操作 失败 offerResponse 为空 " + uiReason);
    }
    if (!responseCache.isEmpty()) {
      responseCache.clear();
    }
    // With this setting on, the interceptor unregisters itself so later requests skip it entirely.
    if (AppSettings.getInstance().removeCacheInterceptor.enable()) {
      RetrofitUtils.removeInterceptor(this);
      Logger.i(TAG, "进入到 取操作 移除 当前 interceptor 减少不必要的问题");
    }
    return Pair.create(cachedResponse, uiReason);
  }

  /**
   * Holder idiom: the instance is created on the first getInstance call, and class initialization
   * guarantees it is built once.
   */
  public static PreFetchCacheInterceptor getInstance() {
    return InstanceHolder.instance;
  }

  private static class InstanceHolder {
    static final PreFetchCacheInterceptor instance =
        new PreFetchCacheInterceptor();
  }

  private PreFetchCacheInterceptor() {
    //SingleTon
  }

  /**
   * One-way flip from 0 to 1; its value is only carried in event payloads.
   */
  public void markLaunched() {
    launchState.compareAndSet(PRE_FETCH_START_STATE, PRE_FETCH_STATE);
  }

  /**
   * Drops any queued entry without changing state; it logs a warning when called before the take
   * has finished.
   */
  public void  clearCache() {
    if (!responseCache.isEmpty()) {
      responseCache.clear();
    }
    if (state.get() != PRE_TAKE_END_STATE) {
      Logger.w(TAG, "removeCache state = "+ state.get() );
    } else {
      Logger.d(TAG, "removeCache state = "+ state.get());
    }
  }

  private static void reportPreloadEvent(int state, String reason) {
    reportPreloadEvent(state, reason, 0);
  }

  /**
   * A takeCost of 0 counts as absent and is left out of the payload, which the two-argument
   * overload relies on.
   */
  private static void reportPreloadEvent(int state, String reason, long takeCost) {
    JSONObject ext = new JSONObject();
    try {
      ext.put("state", state);
      ext.put("reason", reason);
      if (takeCost != 0) {
        ext.put("take_cost", takeCost);
      }
      ext.put("launch_state", launchState.get());
    } catch (JSONException jsonException) {
      //ignore
    }
    sendEvent("preload_host", ext);
  }

  /**
   * Logging runs on a background pool so the network thread is not held up by analytics.
   */
  private static void sendEvent(final String event, final JSONObject ext) {
    TTExecutors.getBackgroundThreadPool().execute(() -> logEventV3(event, ext));
  }

  private static void logEventV3(String event, JSONObject ext) {
    if (Logger.debug()) {
      Logger.d("AppLog.v3 background",
          "[" + event + "]" + (ext == null ? "" : ext.toString()));
    }
    AppLogNewUtils.onEventV3(event, ext);
  }

  /**
   * Builds a new response with the same url, status, reason, body and extra info, plus
   * PRE_FETCH_XG=1 and PRE_FETCH_NOW_XG set to elapsedRealtime at clone time, which
   * parseFetchTimestamp reads later. isSuccessful decides whether the body or the error body is
   * carried, and retrofit metrics are copied over.
   */
  private SsResponse cloneWithPreFetchHeaders(SsResponse response, boolean isSuccessful) {
    final Response raw = response.raw();
    List<Header> cacheHeaders = new ArrayList<>();
    List<Header> rawHeaders = raw.getHeaders();
    if (!rawHeaders.isEmpty()) {
      cacheHeaders.addAll(rawHeaders);
    }
    cacheHeaders.add(new Header(PRE_FETCH_XG, "1"));
    cacheHeaders.add(new Header(PRE_FETCH_NOW_XG, String.valueOf(SystemClock.elapsedRealtime())));
    List<Header> resultHeaders = Collections.unmodifiableList(cacheHeaders);
    final Response cacheResponse = new Response(raw.getUrl(), raw.getStatus(), raw.getReason(),
        resultHeaders, raw.getBody());
    cacheResponse.setExtraInfo(raw.getExtraInfo());
    SsResponse offerResponse;
    if (isSuccessful) {
      offerResponse = SsResponse.success(response.body(), cacheResponse);
    } else {
      offerResponse = SsResponse.error(response.errorBody(), cacheResponse);
    }
    offerResponse.setRetrofitMetrics(response.getRetrofitMetrics());
    return offerResponse;
  }

  /**
   * Only the first header with this name is checked, and only the exact value "1" matches.
   */
  private boolean hasHeader(String headerName, Request request) {
    final Header firstHeader = request.getFirstHeader(headerName);
    return firstHeader != null && TextUtils.equals(firstHeader.getValue(), "1");
  }

  /**
   * Returns -1 for a null response, no headers, a missing or empty PRE_FETCH_NOW_XG header, or a
   * value that is not a number; the header name is matched ignoring case.
   */
  private static long parseFetchTimestamp(SsResponse response) {
    String timestampStr = null;
    long timestamp = -1;
    List<Header> headers = response == null ? null : response.headers();
    if (headers == null || headers.isEmpty()) {
      return timestamp;
    }
    for (Header header : headers) {
      if (PRE_FETCH_NOW_XG.equalsIgnoreCase(header.getName())) {
        timestampStr = header.getValue();
        break;
      }
    }
    if (TextUtils.isEmpty(timestampStr)) {
      return timestamp;
    }
    try {
      timestamp = Long.parseLong(timestampStr);
    } catch (Exception e) {
      return -1;
    }
    return timestamp;
  }
}
