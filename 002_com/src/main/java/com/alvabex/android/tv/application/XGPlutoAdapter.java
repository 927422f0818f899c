/*
 * Supplies the Pluto library with a process name and context given at construction, and answers
 * its policy calls: old SP files are replaced and deleted after transfer, and no thread pool is
 * provided.
 */
package com.alvabex.android.tv.application;

import android.content.Context;

import com.pluto.IPlutoAdapter;

import java.util.concurrent.ExecutorService;

public class XGPlutoAdapter implements IPlutoAdapter {

    private final String processName;
    private final Context baseContext;

    public XGPlutoAdapter(String processName, Context baseContext) {
        this.processName = processName;
        this.baseContext = baseContext;
    }

    @Override
    public Context getContext() {
        return baseContext;
    }

    @Override
    public String getProcessName() {
        return processName;
    }

    @Override
    public void onError(String msg, Throwable throwable) {
        // Errors whose message reports a full disk or a read-only file system return early, before
        // the message is prefixed.
        if (null != throwable) {
            String message = throwable.getMessage();
            if (null != message
                    && (message.contains("No space left on device")
                    || message.contains("Read-only file system"))) {
                return;
            }
        }
        try {
            msg = "__Acme_Pluto__: \n" + msg;
        } catch (Throwable t) {
        }
    }

    @Override
    public ExecutorService getThreadPool() {
        return null;
    }

    @Override
    public boolean shouldDeleteSpFileAfterTransfer() {
        //搬迁完成后删除老的sp文件
        return true;
    }

    @Override
    public boolean shouldReplaceSp(String name) {
        // Every SP name is replaced, whatever its value.
        return true;
    }
}
