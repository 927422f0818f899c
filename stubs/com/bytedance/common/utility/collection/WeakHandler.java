/* Stand-in for the outside SDK class com.bytedance.common.utility.collection.WeakHandler (Handler forwarding to a weakly held receiver); only the members this project calls. */
package com.bytedance.common.utility.collection;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler extends Handler {
    public interface IHandler {
        void handleMsg(Message msg);
    }

    private final WeakReference<IHandler> ref;

    /** Bound to the calling thread's looper. */
    public WeakHandler(IHandler handler) {
        this.ref = new WeakReference<>(handler);
    }

    public WeakHandler(Looper looper, IHandler handler) {
        super(looper);
        this.ref = new WeakReference<>(handler);
    }

    /** Messages arriving after the receiver was collected are dropped. */
    @Override
    public void handleMessage(Message msg) {
        IHandler h = ref.get();
        if (h != null && msg != null) {
            h.handleMsg(msg);
        }
    }
}
