/* Part of the stand-in for the outside SDK package com.bytedance.retrofit2: the Call a service method returns, run through the interceptors and then okhttp3. */
package com.bytedance.retrofit2;

import com.bytedance.frameworks.baselib.network.http.NetworkParams;
import com.bytedance.frameworks.baselib.network.http.exception.HttpResponseException;
import com.bytedance.frameworks.baselib.network.http.ok3.impl.OkHttp3Builder;
import com.bytedance.frameworks.baselib.network.http.parser.StreamParser;
import com.bytedance.retrofit2.client.Header;
import com.bytedance.retrofit2.client.Request;
import com.bytedance.retrofit2.client.Response;
import com.bytedance.retrofit2.intercept.Interceptor;
import com.bytedance.retrofit2.mime.TypedByteArray;
import com.bytedance.retrofit2.mime.TypedInput;
import com.bytedance.ttnet.http.HttpRequestInfo;
import com.bytedance.ttnet.http.RequestContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

final class SsHttpCall<T> implements Call<T>, IMetricsCollect, IRequestInfo {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "SsHttpCall");
        t.setDaemon(true);
        return t;
    });

    private final Retrofit retrofit;
    private final Request request;
    private final Type responseType;
    private volatile boolean canceled;
    private volatile okhttp3.Call networkCall;
    private volatile HttpRequestInfo requestInfo;

    SsHttpCall(Retrofit retrofit, Request request, Type responseType) {
        this.retrofit = retrofit;
        this.request = request;
        this.responseType = responseType;
    }

    /**
     * Declares no checked exception, yet an I/O failure (IOException, SSLException, ...) reaches the
     * caller as it was thrown; a non-2xx status comes as HttpResponseException.
     */
    @Override
    public SsResponse<T> execute() {
        try {
            return run();
        } catch (IOException e) {
            throw SsHttpCall.<RuntimeException>sneakyThrow(e);
        }
    }

    @Override
    public void enqueue(final ExpandCallback<T> callback) {
        EXECUTOR.execute(() -> {
            SsResponse<T> response;
            try {
                callback.onAsyncPreRequest(new RequestBuilder(request));
                response = run();
            } catch (Throwable t) {
                callback.onFailure(this, t);
                return;
            }
            callback.onAsyncResponse(this, response);
            callback.onResponse(this, response);
        });
    }

    @Override
    public Call<T> clone() {
        return new SsHttpCall<>(retrofit, request, responseType);
    }

    @Override
    public void cancel() {
        canceled = true;
        okhttp3.Call c = networkCall;
        if (c != null) {
            c.cancel();
        }
    }

    @Override
    public void doCollect() {
        HttpRequestInfo info = requestInfo;
        if (info != null) {
            if (info.requestEnd <= 0) {
                info.requestEnd = System.currentTimeMillis();
            }
            info.totalTime = info.requestEnd - info.requestStart;
        }
    }

    @Override
    public Object getRequestInfo() {
        return requestInfo;
    }

    /**
     * Runs the interceptors and the network. The interceptors see every response, whatever its
     * status; a response that comes out of the chain with a status other than 2xx is thrown as
     * HttpResponseException with that status.
     */
    @SuppressWarnings("unchecked")
    private SsResponse<T> run() throws IOException {
        List<Interceptor> interceptors = new ArrayList<>(retrofit.interceptors);
        SsResponse<T> response = (SsResponse<T>) new RealChain(interceptors, 0, request).proceed(request);
        if (response != null && !response.isSuccessful()) {
            throw new HttpResponseException(response.code(), response.raw().getReason());
        }
        return response;
    }

    /** Throws a checked exception from a method that does not declare it. */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable t) throws E {
        throw (E) t;
    }

    private final class RealChain implements Interceptor.Chain {
        private final List<Interceptor> interceptors;
        private final int index;
        private final Request current;

        RealChain(List<Interceptor> interceptors, int index, Request current) {
            this.interceptors = interceptors;
            this.index = index;
            this.current = current;
        }

        @Override
        public Request request() {
            return current;
        }

        @Override
        public SsResponse<?> proceed(Request next) throws IOException {
            if (index < interceptors.size()) {
                return interceptors.get(index).intercept(new RealChain(interceptors, index + 1, next));
            }
            return network(next);
        }
    }

    private SsResponse<T> network(Request req) throws IOException {
        if (canceled) {
            throw new IOException("Canceled");
        }
        String url = req.getUrl();
        if (req.isAddCommonParams()) {
            url = NetworkParams.addCommonParams(url, true);
        }
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        try {
            builder.url(url);
        } catch (IllegalArgumentException e) {
            throw new IOException("bad url: " + url, e);
        }
        boolean hasUserAgent = false;
        for (Header h : req.getHeaders()) {
            if (h != null && h.getName() != null && h.getValue() != null) {
                builder.addHeader(h.getName(), h.getValue());
                hasUserAgent |= "User-Agent".equalsIgnoreCase(h.getName());
            }
        }
        String userAgent = NetworkParams.getDefaultUserAgent();
        if (!hasUserAgent && userAgent != null && !userAgent.isEmpty()) {
            builder.header("User-Agent", userAgent);
        }
        RequestBody body = req.getBody() != null ? new Retrofit.TypedOutputBody(req.getBody())
                : "POST".equals(req.getMethod()) ? RequestBody.create(null, new byte[0]) : null;
        builder.method(req.getMethod(), body);

        HttpRequestInfo info = new HttpRequestInfo();
        info.requestStart = System.currentTimeMillis();
        info.downloadFile = req.isStreaming();
        if (req.getExtraInfo() instanceof RequestContext) {
            info.reqContext = (RequestContext) req.getExtraInfo();
        }
        requestInfo = info;

        okhttp3.Call call = OkHttp3Builder.getOkHttpClient().newCall(builder.build());
        networkCall = call;
        if (canceled) {
            call.cancel();
        }
        okhttp3.Response response;
        try {
            response = call.execute();
        } catch (IOException e) {
            // A call cancelled while on the wire ends as a cancel, whatever the closed socket said.
            IOException failure = canceled ? new IOException("Canceled", e) : e;
            NetworkParams.monitorApiError(System.currentTimeMillis() - info.requestStart, info.requestStart, url, "", info, failure);
            throw failure;
        }
        info.responseBack = System.currentTimeMillis();

        List<Header> headers = new ArrayList<>();
        for (int i = 0; i < response.headers().size(); i++) {
            headers.add(new Header(response.headers().name(i), response.headers().value(i)));
        }
        ResponseBody responseBody = response.body();
        TypedInput input;
        if (req.isStreaming() && response.isSuccessful() && responseBody != null) {
            input = new StreamInput(responseBody);
        } else {
            try {
                MediaType type = responseBody == null ? null : responseBody.contentType();
                input = new TypedByteArray(type == null ? null : type.toString(),
                        readAll(responseBody, req.getMaxLength()));
            } finally {
                response.close();
            }
            info.completeReadResponse = System.currentTimeMillis();
            info.requestEnd = info.completeReadResponse;
            info.receivedByteCount = input.length();
            // The API monitor hears each request whose body is read here (a streamed body is read,
            // and reported, by its caller).
            if (response.isSuccessful()) {
                NetworkParams.monitorApiSample(info.requestEnd - info.requestStart, info.requestStart, url, "", info);
            } else {
                NetworkParams.monitorApiError(info.requestEnd - info.requestStart, info.requestStart, url, "",
                        info, new HttpResponseException(response.code(), response.message()));
            }
        }
        Response raw = new Response(response.request().url().toString(), response.code(),
                response.message(), headers, input);
        raw.setExtraInfo(info);
        if (!response.isSuccessful()) {
            return SsResponse.error(input, raw);
        }
        return SsResponse.success(convert(input), raw);
    }

    @SuppressWarnings("unchecked")
    private T convert(TypedInput input) throws IOException {
        if (responseType == TypedInput.class || responseType == Object.class) {
            return (T) input;
        }
        if (responseType == String.class) {
            try (InputStream in = input.in()) {
                return (T) readString(in, input.mimeType());
            }
        }
        if (responseType == Void.class) {
            return null;
        }
        if (retrofit.converter == null) {
            throw new IOException("no converter for response type " + responseType);
        }
        return (T) retrofit.converter.fromBody(input, responseType);
    }

    private static String readString(InputStream in, String mimeType) throws IOException {
        MediaType type = mimeType == null ? null : MediaType.parse(mimeType);
        Charset charset = type == null ? StandardCharsets.UTF_8 : type.charset(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        Reader reader = new InputStreamReader(in, charset);
        char[] buffer = new char[4096];
        int n;
        while ((n = reader.read(buffer)) != -1) {
            sb.append(buffer, 0, n);
        }
        return sb.toString();
    }

    private static byte[] readAll(ResponseBody body, int maxLength) throws IOException {
        if (body == null) {
            return new byte[0];
        }
        try (InputStream in = body.byteStream()) {
            return StreamParser.stream2ByteArray(maxLength, in, body.contentLength(), null);
        }
    }

    /** A response body handed over unread; the reader closes the stream. */
    private static final class StreamInput implements TypedInput {
        private final ResponseBody body;

        StreamInput(ResponseBody body) {
            this.body = body;
        }

        @Override
        public String mimeType() {
            MediaType type = body.contentType();
            return type == null ? null : type.toString();
        }

        @Override
        public long length() {
            return body.contentLength();
        }

        @Override
        public InputStream in() {
            return body.byteStream();
        }
    }
}
