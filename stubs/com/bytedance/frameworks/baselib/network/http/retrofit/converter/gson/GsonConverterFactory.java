/* Stand-in for the outside SDK class com.bytedance.frameworks.baselib.network.http.retrofit.converter.gson.GsonConverterFactory (JSON bodies via gson); only the members the project and this stand-in's Retrofit use. */
package com.bytedance.frameworks.baselib.network.http.retrofit.converter.gson;

import com.bytedance.retrofit2.mime.TypedByteArray;
import com.bytedance.retrofit2.mime.TypedInput;
import com.bytedance.retrofit2.mime.TypedOutput;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;

public final class GsonConverterFactory {
    private final Gson gson;

    private GsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    public static GsonConverterFactory create() {
        return new GsonConverterFactory(new Gson());
    }

    /** Reads a JSON body as the given type. */
    public Object fromBody(TypedInput body, Type type) throws IOException {
        MediaType mediaType = body.mimeType() == null ? null : MediaType.parse(body.mimeType());
        Charset charset = mediaType == null ? StandardCharsets.UTF_8 : mediaType.charset(StandardCharsets.UTF_8);
        try (InputStream in = body.in()) {
            return gson.fromJson(new InputStreamReader(in, charset), type);
        } catch (JsonParseException e) {
            throw new IOException("bad JSON body", e);
        }
    }

    /** Writes an object as a UTF-8 JSON body. */
    public TypedOutput toBody(Object value, Type type) {
        return new TypedByteArray("application/json; charset=UTF-8",
                gson.toJson(value, type).getBytes(StandardCharsets.UTF_8));
    }
}
