package com.alvabex.android.common.businesslib.common.network;

import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.client.Header;
import com.bytedance.retrofit2.http.AddCommonParam;
import com.bytedance.retrofit2.http.Body;
import com.bytedance.retrofit2.http.ExtraInfo;
import com.bytedance.retrofit2.http.FieldMap;
import com.bytedance.retrofit2.http.FormUrlEncoded;
import com.bytedance.retrofit2.http.GET;
import com.bytedance.retrofit2.http.HeaderList;
import com.bytedance.retrofit2.http.MaxLength;
import com.bytedance.retrofit2.http.POST;
import com.bytedance.retrofit2.http.QueryMap;
import com.bytedance.retrofit2.http.Streaming;
import com.bytedance.retrofit2.http.Url;
import com.bytedance.retrofit2.mime.TypedInput;
import com.bytedance.retrofit2.mime.TypedOutput;

import java.util.List;
import java.util.Map;

/**
 * Generic service for XGNetworkClient and NetworkUtilsCompat2: the path is resolved against the
 * service's base url and may carry its own query. maxLength -1 means no limit on the body.
 */
public interface ICommonApi {

    @GET
    Call<String> get(@MaxLength int maxLength, @Url String path, @HeaderList List<Header> headers,
                     @AddCommonParam boolean addCommonParams);

    @FormUrlEncoded
    @POST
    Call<String> postForm(@MaxLength int maxLength, @Url String path, @FieldMap Map<String, String> params,
                          @HeaderList List<Header> headers, @AddCommonParam boolean addCommonParams);

    /** The body's mime type is sent as its Content-Type. */
    @POST
    Call<String> postData(@MaxLength int maxLength, @Url String path, @Body TypedOutput body,
                          @HeaderList List<Header> headers, @AddCommonParam boolean addCommonParams);

    @POST
    Call<TypedInput> postJsonData(@MaxLength int maxLength, @Url String path, @Body TypedOutput body,
                                  @HeaderList List<Header> headers, @AddCommonParam boolean addCommonParams);

    /** The body is handed over unread; the caller reads and closes it. */
    @Streaming
    @GET
    Call<TypedInput> getStream(@AddCommonParam boolean addCommonParams, @MaxLength int maxLength, @Url String path,
                               @QueryMap Map<String, String> query, @HeaderList List<Header> headers,
                               @ExtraInfo Object extraInfo);

    /** Form post whose reply body is handed over unread; the caller reads and closes it. */
    @Streaming
    @FormUrlEncoded
    @POST
    Call<TypedInput> postStream(@MaxLength int maxLength, @Url String path, @QueryMap Map<String, String> query,
                                @FieldMap Map<String, String> params, @HeaderList List<Header> headers,
                                @ExtraInfo Object extraInfo);
}
