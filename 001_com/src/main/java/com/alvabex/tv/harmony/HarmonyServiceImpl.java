/*
 * Forwards play history and favorite events to the video store SDK singleton, then prints each
 * call's arguments to standard output. init hands the SDK the host application context. The other
 * methods build the SDK's request values from their arguments and log a line starting with
 * "harmony sdk, invoke" followed by the method name and the values sent.
 */
package com.alvabex.tv.harmony;

import com.huawei.himovie.tv.sdk.videostore.VideoStoreSDK;
import com.huawei.himovie.tv.sdk.videostore.api.bean.PlayEvent;
import com.alvabex.hostcommon.proxy.common.harmony.IHarmonyService;
import com.alvabex.hostcommon.proxy.utils.HostApplicationUtils;
import com.ss.android.common.applog.TeaAgent;

import java.util.List;

public class HarmonyServiceImpl implements IHarmonyService {
    @Override
    public void init() {
        VideoStoreSDK.getInstance()
                .setApplicationContext(HostApplicationUtils.getContext());
    }

    @Override
    public void addPlayEvent(String vodId, String volumeId, int playTime, int playMode, int action, int overPreview) {
        // The event id is the decimal hash of the server device id joined with the current time in
        // milliseconds, so it is the string form of an int and may be negative, such as "-1234".
        String playEventId = String.valueOf((TeaAgent.getServerDeviceId()
                + System.currentTimeMillis()).hashCode());
        PlayEvent playEvent = new PlayEvent();
        playEvent.setVodId(vodId);
        playEvent.setVolumeId(volumeId);
        playEvent.setPlaytime(playTime);
        playEvent.setAction(action);
        playEvent.setPlayEventId(playEventId);
        playEvent.setPlayMode(playMode);
        playEvent.setOverPreview(overPreview);
        VideoStoreSDK.getInstance().addPlayEvent(playEvent);

        // Logging runs after the SDK call, so a call that throws leaves no log line.
        StringBuffer stringBuffer = new StringBuffer()
                .append(",playEvent: ")
                .append("vodId=")
                .append(vodId)
                .append(",volumeId=")
                .append(volumeId)
                .append(",playTime=")
                .append(playTime)
                .append("S")
                .append(",action=")
                .append(action)
                .append(",playEventId=")
                .append(playEventId)
                .append(",playMode=")
                .append(playMode)
                .append(",overPreview=")
                .append(overPreview);
        System.out.println("harmony sdk, invoke addPlayEvent" + stringBuffer.toString());
    }

    @Override
    public void deletePlayHistory(List<String> vodIdList) {
        VideoStoreSDK.getInstance().deletePlayHistory(vodIdList);

        StringBuffer stringBuffer = new StringBuffer()
                .append(",vodIdList: ");
        // Every id gets a trailing comma, so ["a","b"] logs ",vodIdList: a,b,".
        for (String vodId : vodIdList) {
            stringBuffer.append(vodId).append(",");
        }
        System.out.println("harmony sdk, invoke deletePlayHistory" + stringBuffer.toString());
    }

    @Override
    public void addFavorite(long vodId, long volumeId) {
        // The SDK takes ids as strings, so both longs are passed in their decimal form.
        VideoStoreSDK.getInstance().addFavorite(String.valueOf(vodId), String.valueOf(volumeId));

        StringBuffer stringBuffer = new StringBuffer()
                .append(",info: ")
                .append("vodId=")
                .append(vodId)
                .append(",volumeId=")
                .append(volumeId);
        System.out.println("harmony sdk, invoke addFavorite" + stringBuffer.toString());
    }

    @Override
    public void deleteFavorite(List<String> vodIdList) {
        VideoStoreSDK.getInstance().deleteFavorite(vodIdList);

        StringBuffer stringBuffer = new StringBuffer()
                .append(",vodIdList: ");
        // Same log format as deletePlayHistory, including the comma after the last id.
        for (String vodId : vodIdList) {
            stringBuffer.append(vodId).append(",");
        }
        System.out.println("harmony sdk, invoke deleteFavorite" + stringBuffer.toString());
    }
}
