/* Stand-in for the outside SDK interface com.bytedance.ttnet.INetworkApi (the generic GET/POST/download service); only the methods this project calls. */
package com.bytedance.ttnet;

import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.client.Header;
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
import com.bytedance.retrofit2.mime.TypedInput;
import com.bytedance.retrofit2.mime.TypedOutput;

import java.util.List;
import java.util.Map;

public interface INetworkApi {
    @Streaming
    @GET
    Call<TypedInput> downloadFile(@AddCommonParam boolean addCommonParams, @MaxLength int maxLength,
                                  @Url String path, @QueryMap Map<String, String> query);

    @Streaming
    @GET
    Call<TypedInput> downloadFile(@AddCommonParam boolean addCommonParams, @MaxLength int maxLength,
                                  @Url String path, @QueryMap Map<String, String> query,
                                  @HeaderList List<Header> headers, @ExtraInfo Object extraInfo);

    @GET
    Call<String> doGet(@AddCommonParam boolean addCommonParams, @MaxLength int maxLength,
                       @Url String path, @QueryMap Map<String, String> query,
                       @HeaderList List<Header> headers, @ExtraInfo Object extraInfo);

    @POST
    Call<String> doPost(@MaxLength int maxLength, @Url String path, @QueryMap Map<String, String> query,
                        @FieldMap Map<String, String> fields, @HeaderList List<Header> headers,
                        @ExtraInfo Object extraInfo);

    @POST
    Call<String> postMultiPart(@MaxLength int maxLength, @Url String path, @QueryMap Map<String, String> query,
                               @PartMap Map<String, TypedOutput> parts, @HeaderList List<Header> headers);

    @POST
    Call<String> postBody(@MaxLength int maxLength, @Url String path, @QueryMap Map<String, String> query,
                          @Body TypedOutput body, @HeaderList List<Header> headers);
}
