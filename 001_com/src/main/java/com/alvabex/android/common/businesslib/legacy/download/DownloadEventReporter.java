/*
 * Turns download status changes into analytics events. The listener looks up the bind name stored
 * for the download id and splits it on "##" into a tag, a numeric branch and an optional
 * log_extra. The branch and the status pick the event name in getEventName, and onEventV3 sends it
 * with the tag and extras. A download with no bind name, or with a branch or status that yields no
 * name, is not reported.
 */
package com.alvabex.android.common.businesslib.legacy.download;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.common.utility.StringUtils;
import com.alvabex.android.common.businesslib.legacy.webview.JsonUtils2;
import com.alvabex.android.foundation.download.download.DownloadNotifier;
import com.alvabex.android.foundation.download.download.DownloadStatusListener;
import com.ss.android.common.lib.AppLogNewUtils;

import org.json.JSONObject;

/**
 * 描述：下载事件上报
 */
public class DownloadEventReporter implements DownloadStatusListener {
    /**
     * Holds the application context, so the listener does not keep an activity alive.
     */
    private Context context;

    public DownloadEventReporter(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onDownloadStatusChanged(long id, int status) {
        if (context == null) {
            return;
        }
        try {
            String name = DownloadNotifier.getInstance(context).getBindName(id);
            if (StringUtils.isEmpty(name)) {
                return;
            }
            // bind string: eventTag##branch##log_extra
            String[] nameArray = name.split("##");
            // An exception anywhere in this block, such as an empty split result or a branch that
            // is not a number at parseInt, is swallowed and nothing is sent.
            String eventTag = nameArray[0];
            JSONObject extraJson = new JSONObject();
            // split drops trailing empty strings, so "tag##2##" has length 2 and gets no
            // log_extra.
            if (nameArray.length > 2) {
                String logExtra = nameArray[2];
                // 不能返回null
                extraJson.put("log_extra", TextUtils.isEmpty(logExtra) ? "" : logExtra);
            }
            JsonUtils2.putStringPairs(extraJson, new String[]{"is_ad_event", "1"});
            String label = "";
            boolean isBtnClick = false;
            // Branches 1, 3 and 4 use plain names, 2 adds "_detail", 7 reports only status 1, and
            // 6 or any other value sends nothing. Example: "appA##2##x" with status 3 gives
            // "click_install_detail".
            if (nameArray.length > 1) {
                int labelIndex = Integer.parseInt(nameArray[1]);
                switch (labelIndex) {
                    case 1:
                        label = getEventName(status, isBtnClick);
                        break;
                    case 2:
                        isBtnClick = true;
                        label = getEventName(status, isBtnClick);
                        break;
                    case 3:
                        label = getEventName(status, isBtnClick);
                        break;
                    case 4:
                        label = getEventName(status, isBtnClick);
                        break;
                    case 6:
                        break;
                    case 7:
                        if (status == 1) {
                            label = getEventName(status, isBtnClick);
                        }
                        break;
                    default:
                        break;
                }

            }

            // The label is the event name; the bind tag goes along with log_extra.
            if (!StringUtils.isEmpty(label)) {
                extraJson.put("tag", eventTag);
                AppLogNewUtils.onEventV3(label, extraJson);
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Statuses 1 to 3 take the "_detail" suffix for button clicks, while 4 never does; any other
     * status returns "", which stops the report.
     */
    private String getEventName(int status, boolean isBtnClick) {
        String btn = "";
        String event = "";
        switch (status) {
            case 1:
                btn = isBtnClick ? "_detail" : "";
                event = "download_finish" + btn;
                break;
            case 2:
                btn = isBtnClick ? "_detail" : "";
                event = "click_open" + btn;
                break;
            case 3:
                btn = isBtnClick ? "_detail" : "";
                event = "click_install" + btn;
                break;
            case 4:
                event = "install_finish";
                break;
            default:

                break;
        }
        return event;
    }
}
