/*
 * Fetches one URL on the calling thread and reports to a Handler: message 106 with the body string
 * in obj on success, or message 107 with arg1 12 when the network is unavailable and 17 for an
 * empty URL, an empty body or any thrown error.
 */
package com.alvabex.android.common.businesslib.common.app.settings.fetch;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.bytedance.common.utility.StringUtils;
import com.alvabex.android.common.businesslib.common.AbstractTask;
import com.alvabex.android.common.businesslib.common.network.NetworkUtilsCompat2;

public class RawFetchTask extends AbstractTask {

    private final Context context;
    private final Handler handler;
    private final String url;

    public RawFetchTask(Context context, Handler handler, String url) {
        this.context = context;
        this.handler = handler;
        this.url = url;
    }

    /**
     * A zero arg1 or null obj is not assigned, so the obtained message keeps its own fields;
     * success passes 0 and failures pass null.
     */
    private void sendResult(int what, int arg1, Object obj) {
        Message msg = handler.obtainMessage(what);
        if (arg1 != 0)
            msg.arg1 = arg1;
        if (obj != null)
            msg.obj = obj;
        handler.sendMessage(msg);
    }

    @Override
    public void run() {
        if(StringUtils.isEmpty(url)) {
            sendResult(107, 17, null);
            return;
        }
        try {
            if(!NetworkUtilsCompat2.isNetworkAvailable()) {
                sendResult(107, 12, null);
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(url);
            String result = NetworkUtilsCompat2.getString(-1, sb.toString());
            if (!StringUtils.isEmpty(result)) {
                sendResult(106, 0, result);
            } else {
                sendResult(107, 17, null);
            }
        } catch (Throwable th) {
            // Catching Throwable means errors from the network layer still produce a 107 message
            // instead of escaping run.
            sendResult(107, 17, null);
        }
    }
}
