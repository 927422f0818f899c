/* Stand-in for the outside SDK interface com.pluto.IPlutoAdapter (host hooks for the prefs store); only the members this project implements. */
package com.pluto;

import android.content.Context;

import java.util.concurrent.ExecutorService;

public interface IPlutoAdapter {
    Context getContext();

    String getProcessName();

    void onError(String msg, Throwable throwable);

    ExecutorService getThreadPool();

    boolean shouldDeleteSpFileAfterTransfer();

    boolean shouldReplaceSp(String name);
}
