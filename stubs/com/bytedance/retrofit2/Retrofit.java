/* Stand-in for the outside SDK class com.bytedance.retrofit2.Retrofit (turns an annotated API interface into calls run over okhttp3); only the members this project calls. */
package com.bytedance.retrofit2;

import com.bytedance.frameworks.baselib.network.http.retrofit.converter.gson.GsonConverterFactory;
import com.bytedance.retrofit2.client.Header;
import com.bytedance.retrofit2.client.Request;
import com.bytedance.retrofit2.http.AddCommonParam;
import com.bytedance.retrofit2.http.Body;
import com.bytedance.retrofit2.http.ExtraInfo;
import com.bytedance.retrofit2.http.FieldMap;
import com.bytedance.retrofit2.http.GET;
import com.bytedance.retrofit2.http.HeaderList;
import com.bytedance.retrofit2.http.MaxLength;
import com.bytedance.retrofit2.http.POST;
import com.bytedance.retrofit2.http.PartMap;
import com.bytedance.retrofit2.http.QueryMap;
import com.bytedance.retrofit2.http.Streaming;
import com.bytedance.retrofit2.http.Url;
import com.bytedance.retrofit2.intercept.Interceptor;
import com.bytedance.retrofit2.mime.TypedByteArray;
import com.bytedance.retrofit2.mime.TypedInput;
import com.bytedance.retrofit2.mime.TypedOutput;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.Buffer;

public final class Retrofit {
    private final HttpUrl baseUrl;
    final List<Interceptor> interceptors;
    final GsonConverterFactory converter;
    private final CallAdapter.Factory adapterFactory;

    /**
     * @param interceptors read at each call, so a live list sees later additions
     * @param converter    may be null: then bodies can only be String or TypedInput
     * @param adapterFactory may be null: then service methods must return Call
     */
    public Retrofit(String baseUrl, List<Interceptor> interceptors, GsonConverterFactory converter,
                    CallAdapter.Factory adapterFactory) {
        HttpUrl parsed = baseUrl == null ? null : HttpUrl.parse(baseUrl);
        if (parsed == null) {
            throw new IllegalArgumentException("bad base url: " + baseUrl);
        }
        this.baseUrl = parsed;
        this.interceptors = interceptors == null ? new ArrayList<Interceptor>() : interceptors;
        this.converter = converter;
        this.adapterFactory = adapterFactory;
    }

    @SuppressWarnings("unchecked")
    public <T> T create(final Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        switch (method.getName()) {
                            case "equals":
                                return proxy == args[0];
                            case "hashCode":
                                return System.identityHashCode(proxy);
                            default:
                                return service.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
                        }
                    }
                    return invoke(method, args == null ? new Object[0] : args);
                });
    }

    private Object invoke(Method method, Object[] args) {
        Request request = buildRequest(method, args);
        Type returnType = method.getGenericReturnType();
        if (adapterFactory != null) {
            CallAdapter<?> adapter = adapterFactory.get(returnType, method.getAnnotations(), this);
            if (adapter != null) {
                return adapter.adapt(new SsHttpCall<Object>(this, request, adapter.responseType()));
            }
        }
        if (rawType(returnType) != Call.class) {
            throw new IllegalStateException(method + " must return Call<T>");
        }
        Type responseType = TypedInput.class;
        if (returnType instanceof ParameterizedType) {
            responseType = ((ParameterizedType) returnType).getActualTypeArguments()[0];
            if (responseType instanceof WildcardType) {
                responseType = ((WildcardType) responseType).getUpperBounds()[0];
            }
        }
        return new SsHttpCall<Object>(this, request, responseType);
    }

    @SuppressWarnings("unchecked")
    private Request buildRequest(Method method, Object[] args) {
        String httpMethod;
        String path;
        GET get = method.getAnnotation(GET.class);
        POST post = method.getAnnotation(POST.class);
        if (get != null) {
            httpMethod = "GET";
            path = get.value();
        } else if (post != null) {
            httpMethod = "POST";
            path = post.value();
        } else {
            throw new IllegalStateException(method + " has no @GET or @POST");
        }
        List<Header> headers = new ArrayList<>();
        Map<String, ?> query = null;
        Map<String, ?> fields = null;
        Map<String, TypedOutput> parts = null;
        TypedOutput body = null;
        int maxLength = -1;
        boolean addCommonParams = false;
        Object extraInfo = null;

        Annotation[][] paramAnnotations = method.getParameterAnnotations();
        Type[] paramTypes = method.getGenericParameterTypes();
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            for (Annotation a : paramAnnotations[i]) {
                if (a instanceof Url) {
                    path = (String) arg;
                } else if (a instanceof QueryMap) {
                    query = (Map<String, ?>) arg;
                } else if (a instanceof HeaderList) {
                    if (arg != null) {
                        headers.addAll((List<Header>) arg);
                    }
                } else if (a instanceof FieldMap) {
                    fields = (Map<String, ?>) arg;
                } else if (a instanceof PartMap) {
                    parts = (Map<String, TypedOutput>) arg;
                } else if (a instanceof Body) {
                    body = toBody(arg, paramTypes[i]);
                } else if (a instanceof MaxLength) {
                    maxLength = arg == null ? -1 : ((Number) arg).intValue();
                } else if (a instanceof AddCommonParam) {
                    addCommonParams = Boolean.TRUE.equals(arg);
                } else if (a instanceof ExtraInfo) {
                    extraInfo = arg;
                }
            }
        }

        HttpUrl url = baseUrl.resolve(path == null ? "" : path);
        if (url == null) {
            throw new IllegalArgumentException("bad url: " + baseUrl + " + " + path);
        }
        if (query != null && !query.isEmpty()) {
            HttpUrl.Builder b = url.newBuilder();
            for (Map.Entry<String, ?> e : query.entrySet()) {
                if (e.getKey() != null) {
                    b.addQueryParameter(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
                }
            }
            url = b.build();
        }

        if (fields != null) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, ?> e : fields.entrySet()) {
                if (e.getKey() != null) {
                    form.add(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
                }
            }
            body = buffer(form.build());
        } else if (parts != null) {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, TypedOutput> e : parts.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    multipart.addFormDataPart(e.getKey(), e.getValue().fileName(), new TypedOutputBody(e.getValue()));
                }
            }
            body = parts.isEmpty() ? null : buffer(multipart.build());
        }
        return new Request(httpMethod, url.toString(), headers, body, maxLength, addCommonParams,
                method.isAnnotationPresent(Streaming.class), extraInfo);
    }

    private TypedOutput toBody(Object arg, Type type) {
        if (arg == null || arg instanceof TypedOutput) {
            return (TypedOutput) arg;
        }
        if (converter == null) {
            throw new IllegalArgumentException("no converter for @Body of " + type);
        }
        return converter.toBody(arg, type);
    }

    private static TypedOutput buffer(RequestBody body) {
        try {
            Buffer buffer = new Buffer();
            body.writeTo(buffer);
            MediaType type = body.contentType();
            return new TypedByteArray(type == null ? null : type.toString(), buffer.readByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Class<?> rawType(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        return Object.class;
    }

    /** An okhttp3 request body that writes a TypedOutput. */
    static final class TypedOutputBody extends RequestBody {
        private final TypedOutput output;

        TypedOutputBody(TypedOutput output) {
            this.output = output;
        }

        @Override
        public MediaType contentType() {
            return output.mimeType() == null ? null : MediaType.parse(output.mimeType());
        }

        @Override
        public long contentLength() {
            return output.length();
        }

        @Override
        public void writeTo(okio.BufferedSink sink) throws IOException {
            output.writeTo(sink.outputStream());
        }
    }
}
