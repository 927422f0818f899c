/* Stand-in for the outside SDK class com.bytedance.ttnet.utils.RetrofitUtils (builds Retrofit services over okhttp3 with a global interceptor list); only the members this project calls. */
package com.bytedance.ttnet.utils;

import android.util.Pair;

import com.bytedance.frameworks.baselib.network.http.exception.HttpResponseException;
import com.bytedance.frameworks.baselib.network.http.retrofit.converter.gson.GsonConverterFactory;
import com.bytedance.frameworks.baselib.network.http.util.IDownloadPublisher;
import com.bytedance.frameworks.baselib.network.http.util.TaskInfo;
import com.bytedance.frameworks.baselib.network.http.util.UrlUtils;
import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.CallAdapter;
import com.bytedance.retrofit2.Retrofit;
import com.bytedance.retrofit2.SsResponse;
import com.bytedance.retrofit2.client.Header;
import com.bytedance.retrofit2.intercept.Interceptor;
import com.bytedance.retrofit2.mime.TypedInput;
import com.bytedance.ttnet.INetworkApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;

public final class RetrofitUtils {
    /** Interceptors every call runs through, in the order they were added. */
    private static final List<Interceptor> INTERCEPTORS = new CopyOnWriteArrayList<>();

    private RetrofitUtils() {
    }

    public static void addInterceptor(Interceptor interceptor) {
        if (interceptor != null) {
            INTERCEPTORS.add(interceptor);
        }
    }

    public static void removeInterceptor(Interceptor interceptor) {
        INTERCEPTORS.remove(interceptor);
    }

    public static Retrofit createSsRetrofit(String baseUrl, List<Interceptor> interceptors, GsonConverterFactory converter) {
        return createSsRetrofit(baseUrl, interceptors, converter, null);
    }

    /**
     * A Retrofit for the base URL, or null when the URL is empty or not http(s). The global
     * interceptors are read at each call and run before any given here.
     */
    public static Retrofit createSsRetrofit(String baseUrl, List<Interceptor> interceptors,
                                            GsonConverterFactory converter, CallAdapter.Factory adapterFactory) {
        if (baseUrl == null || HttpUrl.parse(baseUrl) == null) {
            return null;
        }
        List<Interceptor> all = INTERCEPTORS;
        if (interceptors != null && !interceptors.isEmpty()) {
            all = new ArrayList<>(INTERCEPTORS);
            all.addAll(interceptors);
        }
        return new Retrofit(baseUrl, all, converter, adapterFactory);
    }

    /** Retrofit for the URL with no converter: bodies are String or TypedInput. */
    public static Retrofit getSsRetrofit(String url) {
        return createSsRetrofit(url, null, null);
    }

    public static <S> S createService(Retrofit retrofit, Class<S> service) {
        return retrofit == null ? null : retrofit.create(service);
    }

    public static <S> S createSsService(String baseUrl, Class<S> service) {
        return createService(createSsRetrofit(baseUrl, null, null), service);
    }

    /**
     * Downloads the URL into dir/name through INetworkApi, via a ".tmp" file renamed at the end.
     * A non-empty md5 must match the file (hex, any case). realUrl[0] and httpStatus[0] get the
     * final URL and status when given (for a non-2xx reply only the status). maxLength above 0
     * caps the size. checkRange, publisher and taskInfo are not used. Any failure gives false.
     */
    public static boolean downloadFile(int maxLength, String url, String dir, String name, String md5,
                                       IDownloadPublisher<String> publisher, String checkRange, TaskInfo taskInfo,
                                       List<Header> headers, String[] realUrl, int[] httpStatus) {
        if (url == null || dir == null || name == null) {
            return false;
        }
        Map<String, String> query = new LinkedHashMap<>();
        Pair<String, String> parts = UrlUtils.parseUrl(url, query);
        INetworkApi api = parts == null ? null : createSsService(parts.first, INetworkApi.class);
        if (api == null) {
            return false;
        }
        File target = new File(dir, name);
        File temp = new File(dir, name + ".tmp");
        Call<TypedInput> call = api.downloadFile(false, maxLength, parts.second, query, headers, null);
        try {
            SsResponse<TypedInput> response = call.execute();
            if (realUrl != null && realUrl.length > 0) {
                realUrl[0] = response.raw().getUrl();
            }
            if (httpStatus != null && httpStatus.length > 0) {
                httpStatus[0] = response.code();
            }
            if (!response.isSuccessful() || response.body() == null) {
                return false;
            }
            File parent = target.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return false;
            }
            MessageDigest digest = MessageDigest.getInstance("MD5");
            long total = 0;
            try (InputStream in = response.body().in(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    total += n;
                    if (maxLength > 0 && total > maxLength) {
                        throw new java.io.IOException("download over " + maxLength + " bytes");
                    }
                    out.write(buffer, 0, n);
                    digest.update(buffer, 0, n);
                }
            }
            if (md5 != null && !md5.isEmpty() && !md5.equalsIgnoreCase(hex(digest.digest()))) {
                temp.delete();
                return false;
            }
            if (target.exists() && !target.delete()) {
                temp.delete();
                return false;
            }
            return temp.renameTo(target);
        } catch (Throwable t) {
            if (t instanceof HttpResponseException && httpStatus != null && httpStatus.length > 0) {
                httpStatus[0] = ((HttpResponseException) t).getStatusCode();
            }
            temp.delete();
            return false;
        } finally {
            call.cancel();
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
