/*
 * Checks that the five experiments set up at attach return their control value 0 without exposing
 * anything, which leaves AppLog's ab SDK version null. A served client experiment then sets that
 * version to its group's id.
 */
package com.alvabex.android.common.businesslib.common.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bytedance.dataplatform.ExperimentManager;
import com.bytedance.dataplatform.HostImpl.Experiments;
import com.bytedance.dataplatform.client.ClientDataSource;
import com.bytedance.dataplatform.client.ClientGroup;
import com.ss.android.common.applog.AppLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The experiments set up at attach: the five dated ones have ended and give their control value
 * without exposure; a served group's id becomes the event log's ab version.
 */
@RunWith(RobolectricTestRunner.class)
public class AbTestManagerTest {

    @Test
    public void endedExperimentsExposeNothingAndAServedGroupReachesTheEventLog() {
        assertEquals(0, Experiments.getAppLogWaitDid(false).intValue());
        assertEquals(0, Experiments.getNewUserDialogExp(false).intValue());
        assertEquals(0, Experiments.getNewUserExp(false).intValue());
        assertEquals(0, Experiments.getNewUserPluginDownloadExp(false).intValue());
        assertEquals(0, Experiments.getTestExpType(false).intValue());
        // Still null, so none of the five calls above exposed a group.
        assertNull(AppLog.getAbSDKVersion());

        // A client experiment with a single group, "7001", whose value is 1.
        ClientDataSource<Integer> running = new ClientDataSource<>("Running", 0.0, "HostImpl",
                new String[]{"key_running"}, new ClientGroup<>("7001", 1.0, 1));
        // A result of 1 rather than the default 0 means the group was served.
        assertEquals(1, ExperimentManager.getExperimentValue("key_running", Integer.class, 0, true, true, false, running)
                .intValue());
        // Serving the group recorded its id as the event log's ab version.
        assertEquals("7001", AppLog.getAbSDKVersion());
    }
}
