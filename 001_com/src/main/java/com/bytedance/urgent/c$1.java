/*
 * Runnable that runs a patch update check; its context and callback fields must be set before run
 * is called.
 */
package com.bytedance.urgent;

import android.content.Context;

final class c$1 implements Runnable {
    Context context;
    HotfixManager.PatchCallback callback;
    @Override
    public final void run() {
        HotfixManager.checkPatchUpdate(context, callback);
    }
}
