/* Stand-in for the outside SDK class com.facebook.net.FrescoTTNetFetcher (Fresco network fetcher that loads images through RetrofitUtils/INetworkApi); only the members this project uses. */
package com.facebook.net;

import android.util.Pair;

import com.bytedance.frameworks.baselib.network.http.exception.HttpResponseException;
import com.bytedance.frameworks.baselib.network.http.parser.StreamParser;
import com.bytedance.frameworks.baselib.network.http.util.UrlUtils;
import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.ExpandCallback;
import com.bytedance.retrofit2.RequestBuilder;
import com.bytedance.retrofit2.SsResponse;
import com.bytedance.retrofit2.mime.TypedInput;
import com.bytedance.ttnet.INetworkApi;
import com.bytedance.ttnet.utils.RetrofitUtils;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.producers.BaseNetworkFetcher;
import com.facebook.imagepipeline.producers.BaseProducerContextCallbacks;
import com.facebook.imagepipeline.producers.Consumer;
import com.facebook.imagepipeline.producers.FetchState;
import com.facebook.imagepipeline.producers.ProducerContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class FrescoTTNetFetcher extends BaseNetworkFetcher<FetchState> {

    @Override
    public FetchState createFetchState(Consumer<EncodedImage> consumer, ProducerContext context) {
        return new FetchState(consumer, context);
    }

    @Override
    public void fetch(FetchState state, final Callback callback) {
        String url = state.getUri() == null ? null : state.getUri().toString();
        Map<String, String> query = new LinkedHashMap<>();
        Pair<String, String> parts = url == null ? null : UrlUtils.parseUrl(url, query);
        INetworkApi api = parts == null ? null : RetrofitUtils.createSsService(parts.first, INetworkApi.class);
        if (api == null) {
            callback.onFailure(new IOException("cannot fetch image url " + url));
            return;
        }
        final Call<TypedInput> call = api.downloadFile(false, -1, parts.second, query, null, null);
        final AtomicBoolean cancelled = new AtomicBoolean();
        state.getContext().addCallbacks(new BaseProducerContextCallbacks() {
            @Override
            public void onCancellationRequested() {
                cancelled.set(true);
                call.cancel();
            }
        });
        call.enqueue(new ExpandCallback<TypedInput>() {
            @Override
            public void onAsyncPreRequest(RequestBuilder requestBuilder) {
            }

            @Override
            public void onAsyncResponse(Call<TypedInput> c, SsResponse<TypedInput> response) {
                InputStream in = null;
                try {
                    if (!response.isSuccessful() || response.body() == null) {
                        callback.onFailure(new HttpResponseException(response.code(), response.raw().getReason()));
                        return;
                    }
                    in = response.body().in();
                    long length = response.body().length();
                    callback.onResponse(in, length < 0 || length > Integer.MAX_VALUE ? 0 : (int) length);
                } catch (Throwable t) {
                    callback.onFailure(t);
                } finally {
                    StreamParser.safeClose(in);
                }
            }

            @Override
            public void onResponse(Call<TypedInput> c, SsResponse<TypedInput> response) {
            }

            @Override
            public void onFailure(Call<TypedInput> c, Throwable throwable) {
                if (cancelled.get()) {
                    callback.onCancellation();
                } else {
                    callback.onFailure(throwable);
                }
            }
        });
    }
}
