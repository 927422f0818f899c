/* Stand-in for the outside SDK interface com.bytedance.retrofit2.Call (one HTTP call that can be run, queued or cancelled); only the members this project calls. */
package com.bytedance.retrofit2;

public interface Call<T> {
    /**
     * Runs the call through the interceptors and the network on this thread. Any HTTP status comes
     * back as a response; an I/O failure is thrown as java.io.UncheckedIOException wrapping it.
     */
    SsResponse<T> execute();

    /** Runs the call on a background thread and reports to the callback there. */
    void enqueue(ExpandCallback<T> callback);

    void cancel();
}
