/* Stand-in for the outside SDK class com.bytedance.common.utility.concurrent.AsyncTaskUtils (runs AsyncTasks on the parallel pool); only the members this project calls. */
package com.bytedance.common.utility.concurrent;

import android.os.AsyncTask;

public class AsyncTaskUtils {
    @SafeVarargs
    public static <P> void executeAsyncTask(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
