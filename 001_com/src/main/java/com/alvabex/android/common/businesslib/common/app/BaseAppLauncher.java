/*
 * Template for process-aware startup. initApplication stores the app context and tag in protected
 * fields for subclasses, runs onInitBase in every process, then branches on the current process.
 * The main process gets onMainProcessInit; any other process gets onOtherProcessInit, and the
 * message process also gets onMessageProcessInit right after it.
 */
package com.alvabex.android.common.businesslib.common.app;

import android.app.Application;

import com.alvabex.android.tv.hostbase.service.IAppLaunchService;
import com.ss.android.common.AppContext;
import com.ss.android.common.util.ToolUtils;

public abstract class BaseAppLauncher implements IAppLaunchService {

    protected AppContext appContext;
    protected String appTag;

    @Override
    public void initApplication(Application application, AppContext context, String appTag) {
        appContext = context;
        this.appTag = appTag;
        onInitBase(application);
        if (ToolUtils.isMainProcess(application)) {
            onMainProcessInit(application);
        } else {
            onOtherProcessInit(application);
            if (ToolUtils.isMessageProcess(application)) {
                onMessageProcessInit(application);
            }
        }
    }

    protected abstract void onInitBase(Application application);

    protected abstract void onMainProcessInit(Application application);

    protected abstract void onMessageProcessInit(Application application);

    protected abstract void onOtherProcessInit(Application application);

}
