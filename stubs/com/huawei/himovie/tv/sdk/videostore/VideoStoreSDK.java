/* Stand-in for the outside SDK class com.huawei.himovie.tv.sdk.videostore.VideoStoreSDK (sends play history and favorites to the system video store); only the members this project calls. Calls are only recorded here. */
package com.huawei.himovie.tv.sdk.videostore;

import android.content.Context;
import android.util.Log;

import com.huawei.himovie.tv.sdk.videostore.api.bean.PlayEvent;

import java.util.List;

public class VideoStoreSDK {
    private static final VideoStoreSDK INSTANCE = new VideoStoreSDK();
    private static final String TAG = "VideoStoreSDK";

    private volatile Context context;

    public static VideoStoreSDK getInstance() {
        return INSTANCE;
    }

    public void setApplicationContext(Context context) {
        this.context = context;
    }

    public void addPlayEvent(PlayEvent event) {
        Log.d(TAG, "addPlayEvent");
    }

    public void deletePlayHistory(List<String> vodIds) {
        Log.d(TAG, "deletePlayHistory " + vodIds);
    }

    public void addFavorite(String vodId, String volumeId) {
        Log.d(TAG, "addFavorite " + vodId + "/" + volumeId);
    }

    public void deleteFavorite(List<String> vodIds) {
        Log.d(TAG, "deleteFavorite " + vodIds);
    }
}
