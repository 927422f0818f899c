package com.alvabex.android.common.businesslib.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.bytedance.common.utility.concurrent.TTExecutors;
import com.bytedance.frameworks.baselib.network.http.NetworkParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AppBootstrap's launch steps as the app's start runs them, on a fresh install. Instrumenting the
 * hooks package gives the test a sandbox of its own: in a shared one a later start keeps earlier
 * tests' statics, and UrgentManager2 takes quick restarts for failed launches and skips the launch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.alvabex.android.common.commonbase.hooks")
public class AppLaunchOrderTest {

    @Test
    public void stepsRunInTheirOrderFromTheStart() {
        // init(true): AsyncTask's shared pool is the app's executor.
        assertSame(TTExecutors.getNormalExecutor(), AsyncTask.THREAD_POOL_EXECUTOR);
        // initNetwork: TTNet's API hook adds the common params.
        assertTrue(NetworkParams.addCommonParams("https://api.example/a", true).contains("aid=1840"));
        // prepareMainProcess (the activity hooks wait for the privacy agreement), then initAppLog
        // (AppLog waits too), then initPostAppLog (APM).
        List<String> steps = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("jdoe") || item.tag.equals("Apm")) {
                steps.add(item.msg);
            }
        }
        assertEquals(Arrays.asList("PrivacyUserDialogUtils addBlock", "PrivacyUserDialogUtils addBlock", "init"), steps);
    }
}
