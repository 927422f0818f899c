/*
 * Update prompt dialog built on the animated base dialog. Show is blocked while another instance
 * is up, logs a show event and can pause in-app video by reflection. The applyFullscreenFlag hook
 * runs from onCreate; it binds views, reads state from UpdateHelper.mInstance and fills the texts.
 * Confirm installs a ready apk whose MD5 matches, or else starts a download. During a download, a
 * poll thread posts progress to the handler and handleMsg updates the bar, then restores the
 * buttons. The dismiss listener stops polling, resumes paused video, releases the shown flag and,
 * on a forced update, broadcasts an app-exit action.
 */
package com.alvabex.android.tv.update;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bytedance.common.utility.DigestUtils;
import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.UIUtils;
import com.bytedance.common.utility.concurrent.ThreadPlus;
import com.bytedance.common.utility.persistent.SharedPrefsEditorCompat;
import com.alvabex.android.tv.hook.ClassLoaderHelper;
import com.pluto.Pluto;

import java.io.File;
import java.lang.reflect.Method;

public class UpdateDialog extends AbsAnimationDialog {

    /* 是否正在显示，同时只能有一个显示 */
    static boolean shown = false;
    /* 是否为自动弹出 */
    boolean autoPopup = false;

    // 是否因弹窗暂停了视频播放
    static boolean videoPaused = false;

    /**
     * Only one of these two layouts is meant to be visible. The action row shows first, the
     * progress row shows while a download runs, and the action row returns when message 2 arrives.
     */
    LinearLayout actionLayout;
    LinearLayout progressLayout;
    TextView laterButton;

    private View contentView;
    private TextView titleView;
    private TextView tipsView;
    private TextView versionView;
    private TextView confirmButton;
    private TextView quitButton;
    private UpdateProgressBar progressBar;

    /**
     * Created each time confirm starts a download, and cancelled by the dismiss listener.
     */
    ProgressPollTask pollTask = null;
    UpdateHelper updateHelper;
    // 是否已下载
    boolean downloaded = false;
    //是否强制更新
    boolean forceUpdate = false;

    /**
     * Reflection handles are filled in show only when video pausing is enabled. playMethod and
     * videoContext are read again by the dismiss listener to resume playback.
     */
    private Class<?> videoContextClass = null;
    private Method videoContextGetter = null;
    Object videoContext = null;
    private Method isPlayingMethod = null;
    Method playMethod = null;
    private Method pauseMethod = null;

    /**
     * One listener serves all three buttons and dispatches on the clicked view's id.
     */
    private View.OnClickListener buttonClickListener =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.confirmButton) {
                // Analytics use key and value pairs. The flags are sent as "1" or "0", and from
                // tells an automatic popup apart from a manual check.
                UpdateHelper.getDepend().onEventV3("upgrade_msg_click",
                        "current_version", UpdateHelper.getDepend().getManifestVersionCode() + " " + updateHelper.getCurrentFiveVersionCode(),
                        "upgrade_version", updateHelper.getLastVersion(),
                        "msg_type", "upgrade_version",
                        "click_type", "upgrade",
                        "force", forceUpdate ? "1" : "0",
                        "from", autoPopup ? "auto_popup" : "check_update",
                        "downloaded", downloaded ? "1" : "0");

                // With no ready apk the hash stays empty and the check below is skipped.
                String md5 = "";
                File file = updateHelper.getUpdateReadyApk();
                if (file != null) {
                    md5 = DigestUtils.md5Hex(file);
                }
                // On an MD5 mismatch the ready apk is discarded and the flow falls through to a
                // fresh download. Without a ready apk there is nothing to check.
                if (file != null && !UpdateHelper.mInstance.getMD5().equals(md5)) {
                    file = null;
                    //md5不符合
                    UpdateHelper.getDepend().onEventV3("upgrade_install_exception",
                            "error_msg", "md5 is not correct");
                }

                if (file != null) {
                    //弹窗点击立即更新
                    UpdateHelper.getDepend().onEventV3("upgrade_install_start",
                            "current_version", UpdateHelper.getDepend().getManifestVersionCode() + " " + updateHelper.getCurrentFiveVersionCode(),
                            "upgrade_version", UpdateHelper.mInstance.getLastVersion(),
                            "force", forceUpdate ? "1" : "0",
                            "from", autoPopup ? "auto_popup" : "check_update",
                            "downloaded", downloaded ? "1" : "0");

                    // Starts the install first, then records install_event in the update_info
                    // preferences and closes the dialog.
                    UpdateHelper.getDepend().installApk4Upgrade(getContext(), file);

                    SharedPreferences.Editor editor = Pluto.getSharedPreferences(activity, "update_info", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("install_event", true);
                    SharedPrefsEditorCompat.apply(editor);

                    // On a forced update, this dismiss also leads to the exit broadcast sent by
                    // the dismiss listener.
                    dismiss();

                } else {
                    // Starts the download, swaps the action row for the progress row, moves focus
                    // to laterButton and starts a new poll thread.
                    updateHelper.startDownload();
                    UIUtils.setViewVisibility(actionLayout, View.GONE);
                    UIUtils.setViewVisibility(progressLayout, View.VISIBLE);
                    laterButton.requestFocus();
                    pollTask = new ProgressPollTask();
                    pollTask.start();
                }
            } else if (id == R.id.quitButton) {
                UpdateHelper.getDepend().onEventV3("upgrade_msg_click",
                        "current_version", UpdateHelper.getDepend().getManifestVersionCode() + " " + updateHelper.getCurrentFiveVersionCode(),
                        "upgrade_version", updateHelper.getLastVersion(),
                        "msg_type", "upgrade_version",
                        "click_type", "quit",
                        "force", forceUpdate ? "1" : "0",
                        "from", autoPopup ? "auto_popup" : "check_update",
                        "downloaded", downloaded ? "1" : "0");
                dismiss();
            } else if (id == R.id.laterButton) {
                dismiss();
            }
        }
    };

    /**
     * autoPopup only changes the from value in analytics events.
     */
    protected UpdateDialog(Activity activity, boolean autoPopup) {
        super(activity);
        this.autoPopup = autoPopup;
    }

    @Override
    public void show() {
        // shown is static, so this check covers every instance; the dismiss listener (or dismiss,
        // when the host is gone) clears it.
        if (shown) {
            // 已经有一个正在显示，这个就不显示了
            return;
        }
        super.show();
        // super.show returns early, or swallows its error, when the host activity is gone.
        if (!isShowing()) {
            return;
        }

        // The flag is set only once the dialog is really on screen, so a failed show does not
        // block later dialogs.
        shown = true;
        // updateHelper is assigned in applyFullscreenFlag, which runs from onCreate during the
        // first show.
        if (updateHelper != null) {
            UpdateHelper.getDepend().onEventV3("upgrade_msg_show",
                    "current_version", UpdateHelper.getDepend().getManifestVersionCode() + " " + updateHelper.getCurrentFiveVersionCode(),
                    "upgrade_version", updateHelper.getLastVersion(),
                    "msg_type", "upgrade_version",
                    "force", forceUpdate ? "1" : "0",
                    "from", autoPopup ? "auto_popup" : "check_update",
                    "downloaded", downloaded ? "1" : "0"); // 是否已下载
        }

        if (UpdateHelper.getDepend().getUpdateVideoPauseEnabled()) {
            try {
                videoContextClass = ClassLoaderHelper.forName("com.ss.android.videoshop.context.VideoContext");
                videoContextGetter = videoContextClass.getDeclaredMethod("getVideoContext", Context.class);
                // getVideoContext is called by reflection with the class as receiver, and the
                // activity as its argument.
                videoContext = videoContextGetter.invoke(videoContextClass, activity);

                isPlayingMethod = videoContextClass.getDeclaredMethod("isPlaying");
                playMethod = videoContextClass.getDeclaredMethod("play");
                pauseMethod = videoContextClass.getDeclaredMethod("pause");
                // Pauses only when isPlaying returns true; a null result counts as not playing.
                // videoPaused is static, so the dismiss listener of any instance can see it.
                if (isPlayingMethod != null && videoContext != null &&
                        (isPlayingMethod.invoke(videoContext) != null ? (Boolean) isPlayingMethod.invoke(videoContext) : false)) {
                    if (pauseMethod != null) {
                        pauseMethod.invoke(videoContext);
                        videoPaused = true;
                    }
                }
            } catch (Exception e) {
                Logger.e("UpdateDialog", "video pause fail:" + e.getMessage());
            }
        }
    }

    @Override
    public void dismiss() {
        // When the host activity is gone its window goes with it and the dismiss listener never
        // runs, so the flag is released here for the next activity's dialog.
        if (!isHostAlive()) {
            shown = false;
        }
        super.dismiss();
    }

    /**
     * Runs from onCreate after the content view is set, so every findView here finds the inflated
     * layout.
     */
    @Override
    public void applyFullscreenFlag() {
        super.applyFullscreenFlag();

        contentView = findView(R.id.contentView);
        titleView = findView(R.id.titleView);
        tipsView = findView(R.id.tipsView);
        confirmButton = findView(R.id.confirmButton);
        quitButton = findView(R.id.quitButton);

        progressLayout = findView(R.id.progress_layout);
        progressBar = findView(R.id.progressBar);
        // The bar starts at 3. handleMsg only moves it forward, so a progress report below 3
        // leaves it unchanged.
        progressBar.setProgress(3);

        actionLayout = findView(R.id.actionLayout);
        versionView = findView(R.id.versionView);
        laterButton = findView(R.id.laterButton);

        // Snapshot used for analytics; bindContent reads the same state again into its own locals.
        downloaded = UpdateHelper.mInstance.getUpdateReadyApk() != null; // 是否已下载
        forceUpdate = UpdateHelper.mInstance.isForceUpdate();

        this.updateHelper = UpdateHelper.mInstance;
        bindContent();
    }

    // 根据更新信息填充文案并绑定点击和关闭回调
    private void bindContent(){
        if (updateHelper == null) return;

        File readyApk = updateHelper.getUpdateReadyApk();
        final boolean hasDownloaded = readyApk != null; // 是否已下载
        boolean hasPreDownloaded = updateHelper.isUpdateApkPreDownloaded(); // 是否静默下载
        final boolean forceUpdate = updateHelper.isForceUpdate(); // 是否强制更新
        String tipText = updateHelper.getWhatsNew();
        tipText = UpdateHelper.parseWhatsNew(tipText);
        String tipDescription = updateHelper.getAlreadyDownloadTips();
        int confirmText = hasDownloaded ? R.string.app_update_install : R.string.app_update;
        String content = hasDownloaded ? tipDescription : tipText;

        if (TextUtils.isEmpty(content)) {
            content = "修复已知问题，优化用户体验";
        }
        String title = hasDownloaded ? "一键开启新版本" : "新版本来啦";
        tipsView.setText(content);
        confirmButton.setText(confirmText);
        quitButton.setText(R.string.app_update_quit);
        titleView.setText(title);
        // The version line is set only for a non-empty name and is prefixed with V; for example
        // "2.3" shows as V2.3.
        final String mTipVersionName = updateHelper.mTipVersionName;
        if (!TextUtils.isEmpty(mTipVersionName)) {
            versionView.setText("V" + mTipVersionName);
        }
        bindClick(confirmButton, buttonClickListener);
        bindClick(quitButton, buttonClickListener);
        bindClick(laterButton, buttonClickListener);

        // Confirm gets the initial focus, so pressing select right away acts on it.
        confirmButton.requestFocus();

        // Each call, including refreshContent after a download, replaces the dismiss listener,
        // which then captures that call's forceUpdate value.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A forced update cannot be skipped. Dismissing the dialog in any way sends the
                // local exit-app broadcast.
                if (forceUpdate) {
                    Intent msgIntent = new Intent("com.alvabex.android.common.app.action.exit_app"); // 发广播通知结束应用
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(msgIntent);
                }

                if (pollTask != null) {
                    pollTask.cancel();
                }

                // Resumes only if a dialog paused the video; the static flag is cleared afterwards
                // so playback is not resumed twice.
                if (UpdateHelper.getDepend().getUpdateVideoPauseEnabled() && videoPaused) {
                    try {
                        if (playMethod != null && videoContext != null) {
                            playMethod.invoke(videoContext);
                        }
                    } catch (Exception e) {
                        Logger.e(e.getMessage());
                    }
                    videoPaused = false;
                }
                shown = false;
            }
        });

        // The later button is hidden on a forced update, leaving confirm and quit.
        UIUtils.setViewVisibility(laterButton, forceUpdate ? View.GONE : View.VISIBLE);
    }

    @Override
    protected View getAnimatedView() {
        return contentView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_upgrade_flow_small;
    }

    /**
     * Message 1 carries a percentage in arg1 and only ever raises the bar; for example, 35
     * arriving while the bar shows 40 is ignored. Message 2 marks the end of a download. After 200
     * ms it rebinds the content, which now shows the install text if the apk is ready, and swaps
     * the progress row back to the actions.
     */
    @Override
    public void handleMsg(Message msg) {
        if (msg.what == 2) {
            // final msg
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshContent();
                    UIUtils.setViewVisibility(progressLayout, View.GONE);
                    UIUtils.setViewVisibility(actionLayout, View.VISIBLE);
                }
            }, 200);
        } else if (msg.what == 1) {
            int progress = (int) progressBar.getProgress();
            if (msg.arg1 > progress) {
                progressBar.setProgress(msg.arg1);
            }
        }
    }

    void refreshContent() {
        bindContent();
    }

    /**
     * Background poller that runs until the download stops or the dialog is dismissed, talking to
     * the UI only through handler messages.
     */
    class ProgressPollTask extends ThreadPlus {
        ProgressCounter progress = new ProgressCounter();
        volatile boolean cancelled = false;

        /**
         * cancel and the send block share this lock. Once cancel returns, no further progress
         * message is sent by the loop.
         */
        synchronized public void cancel() {
            this.cancelled = true;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // Sleeps before each check, so the first report comes after 300 ms. An
                    // interrupted sleep is ignored.
                    Thread.sleep(300);
                } catch (Exception e) {

                }
                // When the helper stops updating, the loop ends and message 2 is sent unless the
                // task was cancelled.
                if (!updateHelper.isUpdating()) {
                    break;
                }
                updateHelper.getProgress(progress);
                Message msg = handler.obtainMessage(1);
                if (progress.max != 0) {
                    // The multiply is done in long to avoid int overflow. For example, current
                    // 30,000,000 and max 60,000,000 give 3,000,000,000 / 60,000,000 = 50. When max
                    // is 0, arg1 stays 0.
                    msg.arg1 = (int) (progress.current * 100L / progress.max);
                }
                synchronized (this) {
                    if (cancelled) {
                        break;
                    }
                    // Pending stale progress messages are dropped, so at most one progress update
                    // waits in the queue.
                    handler.removeMessages(1);
                    handler.sendMessage(msg);
                }

            }
            if (!cancelled) {
                handler.sendEmptyMessage(2);
            }
        }
    }
}
