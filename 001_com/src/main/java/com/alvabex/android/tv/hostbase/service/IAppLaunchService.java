package com.alvabex.android.tv.hostbase.service;

import android.app.Application;

import com.ss.android.common.AppContext;

/**
 * Runs the app's startup work; the app calls initApplication from onCreate.
 */
public interface IAppLaunchService {
    void initApplication(Application application, AppContext context, String appTag);

    void asyncInit();

    void tryAsyncInit();

    void onAppQuit();
}
