/* Stand-in for the outside SDK class com.huawei.himovie.tv.sdk.videostore.api.bean.PlayEvent (one playback event for the system video store); only the members this project calls. */
package com.huawei.himovie.tv.sdk.videostore.api.bean;

public class PlayEvent {
    private String vodId;
    private String volumeId;
    private int playtime;
    private int action;
    private String playEventId;
    private int playMode;
    private int overPreview;

    public void setVodId(String vodId) {
        this.vodId = vodId;
    }

    public void setVolumeId(String volumeId) {
        this.volumeId = volumeId;
    }

    public void setPlaytime(int playtime) {
        this.playtime = playtime;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setPlayEventId(String playEventId) {
        this.playEventId = playEventId;
    }

    public void setPlayMode(int playMode) {
        this.playMode = playMode;
    }

    public void setOverPreview(int overPreview) {
        this.overPreview = overPreview;
    }
}
