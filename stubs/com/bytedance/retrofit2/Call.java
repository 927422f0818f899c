/* Stand-in for the outside SDK interface com.bytedance.retrofit2.Call (one HTTP call that can be run, queued or cancelled); only the members this project calls. */
package com.bytedance.retrofit2;

public interface Call<T> {
    /**
     * Runs the call through the interceptors and the network on this thread and returns the 2xx
     * response. Declares no checked exception, but an I/O failure is thrown as it is (e.g.
     * javax.net.ssl.SSLException), and a non-2xx status as HttpResponseException with the status.
     */
    SsResponse<T> execute();

    /** Runs the call on a background thread and reports to the callback there. */
    void enqueue(ExpandCallback<T> callback);

    void cancel();

    /** A new call with the same request, not yet run. */
    Call<T> clone();
}
