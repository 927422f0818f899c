/*
 * Implements the NetworkClient GET and POST calls on top of ICommonApi services built by
 * XGRetrofitUtils or RetrofitUtils. Each call first splits the full URL into an endpoint (scheme,
 * host, port), which is used to create the service, and a path plus query, which is passed to it.
 * It then converts the header map into a Header list and forwards the context's addCommonParams
 * flag, using false when the context is null. The POST variants turn any exception into
 * CommonHttpException, which carries the HTTP status when the failure was an HttpResponseException
 * and 0 otherwise.
 */
package com.alvabex.android.common.businesslib.common.client;

import android.net.Uri;
import android.util.Pair;

import com.bytedance.common.utility.CommonHttpException;
import com.bytedance.common.utility.NetworkClient;
import com.bytedance.frameworks.baselib.network.http.exception.HttpResponseException;
import com.bytedance.retrofit2.client.Header;
import com.bytedance.retrofit2.mime.TypedByteArray;
import com.bytedance.retrofit2.mime.TypedInput;
import com.bytedance.ttnet.utils.RetrofitUtils;
import com.alvabex.android.common.businesslib.common.network.ICommonApi;
import com.alvabex.android.common.businesslib.common.network.XGRetrofitUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XGNetworkClient extends NetworkClient {

    /**
     * A null map yields a null list rather than an empty one; entries keep the map's iteration
     * order.
     */
    private static List<Header> toHeaders(Map<String, String> headers) {
        if(headers == null)
            return null;
        List<Header> ret = new ArrayList<Header>();
        for(Map.Entry<String, String> headerInMap : headers.entrySet()) {
            ret.add(new Header(headerInMap.getKey(), headerInMap.getValue()));
        }
        return ret;
    }

    private static Pair<String, String> splitUrl(String url) {
        Uri uri = Uri.parse(url);
        StringBuilder site = new StringBuilder();
        String scheme = uri.getScheme();
        String host = uri.getHost();
        int port = uri.getPort();
        if (host != null) {
            if (scheme != null) {
                site.append(scheme);
                site.append("://");
            }
            site.append(host);

            if (port > 0) {
                site.append(':').append(port);
            }
        }
        String uriPath = uri.getEncodedPath();
        String query = uri.getEncodedQuery();
        // Uri.getEncodedPath and getEncodedQuery keep escaped characters as they appear in the
        // url.
        String path = query != null ? uriPath + "?" + query : uriPath;
        return new Pair<String, String>(site.toString(), path);
    }
    /**
     * Unlike the POST variants, this method does not wrap exceptions in CommonHttpException; the
     * response body string is returned as is.
     */
    @Override
    public String get(String url, Map<String, String> headers, ReqContext context) {
        Pair<String, String> splitUrl = splitUrl(url);
        String endPoint = splitUrl.first;
        String path = splitUrl.second;
        return XGRetrofitUtils.createSsService(endPoint, ICommonApi.class).get(-1, path, toHeaders(headers), context == null ? false : context.addCommonParams).execute().body();
    }

    @Override
    public String post(String url, List<Pair<String, String>> parameters, Map<String, String> headers, ReqContext context) throws CommonHttpException {
        try {
            Pair<String, String> splitUrl = splitUrl(url);
            String endPoint = splitUrl.first;
            String path = splitUrl.second;
            ICommonApi commonApi = XGRetrofitUtils.createSsService(endPoint, ICommonApi.class);
            List<Header> headerList = toHeaders(headers);
            // A LinkedHashMap keeps the parameters in list order; when a name repeats, the later
            // value replaces the earlier one, and null parameters send an empty form.
            Map<String, String> params = new LinkedHashMap<String, String>();
            if (parameters != null) {
                for(Pair<String, String> pair : parameters) {
                    params.put(pair.first, pair.second);
                }
            }
            return commonApi.postForm(-1, path, params, headerList, context == null ? false : context.addCommonParams).execute().body();
        } catch (final Exception e) {
            if (e instanceof HttpResponseException) {
                throw new CommonHttpException(((HttpResponseException) e).getStatusCode(), e.getMessage());
            }
            throw new CommonHttpException(0, e.getMessage());
        }
    }

    @Override
    public String post(String url, byte[] body, Map<String, String> headers, ReqContext context) throws CommonHttpException {
        try {
            Pair<String, String> splitUrl = splitUrl(url);
            String endPoint = splitUrl.first;
            String path = splitUrl.second;
            ICommonApi api = XGRetrofitUtils.createSsService(endPoint, ICommonApi.class);
            List<Header> headerList = null;
            String contentType = null;
            if (headers != null) {
                // Content-Type is removed from the caller's map, which changes that map. It is set
                // on the TypedByteArray body instead of being sent again as a plain header, and it
                // stays null when absent.
                contentType = headers.get("Content-Type");
                headers.remove("Content-Type");
            }
            headerList = toHeaders(headers);
            boolean addCommonParams = context == null ? false : context.addCommonParams;
            return api.postData(-1, path, new TypedByteArray(contentType, body), headerList, addCommonParams).execute().body();
        } catch (final Exception e) {
            if (e instanceof HttpResponseException) {
                throw new CommonHttpException(((HttpResponseException) e).getStatusCode(), e.getMessage());
            }
            throw new CommonHttpException(0, e.getMessage());
        }
    }

    @Override
    public byte[] postDataStream(String url, byte[] body, Map<String, String> headers, ReqContext context)
            throws CommonHttpException {
        InputStream is = null;
        ByteArrayOutputStream os = null;
        try {
            Pair<String, String> splitUrl = splitUrl(url);
            String endPoint = splitUrl.first;
            String path = splitUrl.second;
            // This method builds its service with RetrofitUtils and calls postJsonData, while the
            // other calls use XGRetrofitUtils.
            ICommonApi api = RetrofitUtils.createSsService(endPoint, ICommonApi.class);
            List<Header> headerList = null;
            String contentType = null;
            if (headers != null) {
                contentType = headers.get("Content-Type");
                headers.remove("Content-Type");
            }
            headerList = toHeaders(headers);
            boolean addCommonParams = context == null ? false : context.addCommonParams;
            TypedInput response = api.postJsonData(-1, path, new TypedByteArray(contentType, body),
                    headerList, addCommonParams).execute().body();
            is = response.in();
            os = new ByteArrayOutputStream();
            // Copies the response stream into memory in 1024-byte chunks until read returns -1,
            // then returns the whole body as one array.
            byte[] buffer = new byte[1024];
            int len;
            while(( len = is.read(buffer) )!=-1) {
                os.write(buffer, 0, len);
            }
            return os.toByteArray();
        } catch (final Exception e) {
            if (e instanceof HttpResponseException) {
                throw new CommonHttpException(((HttpResponseException) e).getStatusCode(), e.getMessage());
            }
            throw new CommonHttpException(0, e.getMessage());
        } finally {
            // Both streams are closed whether the copy succeeded or threw. Errors from closing are
            // ignored, so they cannot replace the result or the CommonHttpException already
            // thrown.
            if(is != null){
                try {
                    is.close();
                }catch(IOException ignored) {
                }
            }
            if(os != null) {
                try {
                    os.close();
                }catch(IOException ignored) {
                }
            }
        }
    }

}
