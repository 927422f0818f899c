/* Stand-in for the outside SDK interface com.bytedance.retrofit2.ExpandCallback (callback of Call.enqueue); only the members this project overrides. */
package com.bytedance.retrofit2;

public interface ExpandCallback<T> {
    /** Called on the worker thread before the request is sent. */
    void onAsyncPreRequest(RequestBuilder requestBuilder);

    /** Called on the worker thread with the 2xx response. */
    void onAsyncResponse(Call<T> call, SsResponse<T> response);

    /** Called right after onAsyncResponse, on the same thread. */
    void onResponse(Call<T> call, SsResponse<T> response);

    /**
     * Called when no 2xx response could be had: an I/O failure as it was thrown, a non-2xx status
     * as HttpResponseException.
     */
    void onFailure(Call<T> call, Throwable throwable);
}
