/* Stand-in for the outside SDK interface com.bytedance.mira.MiraHandlerMsgInterceptor (sees ActivityThread handler messages); only the members this project implements. */
package com.bytedance.mira;

import android.os.Message;

public interface MiraHandlerMsgInterceptor {
    /** Returns true when the message was consumed. */
    boolean onHandleMsg(Message msg);
}
