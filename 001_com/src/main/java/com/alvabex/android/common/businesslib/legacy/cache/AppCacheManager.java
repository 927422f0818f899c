/*
 * Clears the app's caches when the app goes to the background and a time, size or free-space rule
 * says it is due. Lifecycle callbacks keep a count of started activities; when a stop brings the
 * count to zero, scheduleCleanIfNeeded runs the checks and starts an AbstractTask for cleanCache.
 * The singleton gets its SharedPreferences when it is created, and that store keeps the last clean
 * time read by both checks. A settings flag selects the test rules (5 minutes, 10 MB, 0.1%, under
 * 50% free) instead of the normal ones (24 hours, 300 MB, 1%, under 10% free), and also turns on
 * toasts.
 */
package com.alvabex.android.common.businesslib.legacy.cache;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.widget.Toast;

import com.bytedance.common.utility.Logger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.alvabex.android.common.businesslib.common.AbstractTask;
import com.alvabex.android.common.businesslib.common.app.BaseAppData;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.misc.SettingsStore;
import com.alvabex.android.common.businesslib.common.misc.SingletonFactory;
import com.alvabex.android.common.commonbase.hooks.ActivityLifecycleAdapter;
import com.alvabex.android.common.uilibrary.toast.ToastUtils2;
import com.ss.android.common.util.ToolUtils;

import java.util.Date;

public class AppCacheManager extends ActivityLifecycleAdapter {

    /**
     * The factory sets prefs before handing out the instance, so code that reads prefs must use an
     * instance obtained through getInstance.
     */
    private static SingletonFactory<AppCacheManager> instanceHolder = new SingletonFactory<AppCacheManager>() {

        @Override
        protected AppCacheManager create(Object... args) {
            AppCacheManager manager = new AppCacheManager();
            manager.prefs = BaseAppData.getSmallDataSp(BaseApplication.getInst().getContext());
            return manager;
        }
    };

    public static AppCacheManager getInstance() {
        return instanceHolder.get();
    }

    /**
     * Stores "last_clean_cache_time" in epoch milliseconds; a missing key reads as -1, which means
     * no clean has ever been recorded.
     */
    SharedPreferences prefs;
    /**
     * Holds -1 until getCacheSize first runs, and is then overwritten with a fresh directory size
     * on every call.
     */
    private volatile long cacheSizeBytes = -1;
    /**
     * Goes up in onActivityStarted and down in onActivityStopped, so zero means no activity is
     * between start and stop.
     */
    private volatile int activeActivityCount = 0;

    @Override
    public void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);
        activeActivityCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        super.onActivityPaused(activity);
        activeActivityCount--;
        // Only the stop that brings the count to zero triggers a check, which is when the app
        // leaves the foreground.
        if (activeActivityCount == 0) {
            scheduleCleanIfNeeded();
        }
    }

    private synchronized void scheduleCleanIfNeeded() {
        // With this flag on, the checks run on the task as well, including the directory walk and
        // the StatFs queries; otherwise they run on the caller's thread and only cleanCache goes
        // to the task.
        if (AppSettings.getInstance().blockLogicOpt.enable()) {
            AbstractTask task = new AbstractTask("AppCacheManager") {
                @Override
                public void run() {
                    boolean testEnabled = SettingsStore.getInstance().getBoolean("video_auto_clean_cache_test_btn_enabled", false);
                    if ((testEnabled && shouldCleanAfterFiveMinutes()) ||
                            (!testEnabled && shouldCleanAfterDay())) {
                        // A failure is swallowed; if it happens before the timestamp is written,
                        // the next background check finds the old time and tries again.
                        try {
                            cleanCache();
                        } catch (Exception ex) {
                        }
                    }
                }
            };
            task.start();
        } else {
            boolean testEnabled = SettingsStore.getInstance().getBoolean("video_auto_clean_cache_test_btn_enabled", false);
            if ((testEnabled && shouldCleanAfterFiveMinutes()) ||
                    (!testEnabled && shouldCleanAfterDay())) {
                AbstractTask task = new AbstractTask("AppCacheManager") {
                    @Override
                    public void run() {
                        try {
                            cleanCache();
                        } catch (Exception ex) {
                        }
                    }
                };
                task.start();
            }
        }

    }

    long getCacheSize() {
        cacheSizeBytes = ToolUtils.getDirectorySize(BaseApplication.getInst().getContext()
                .getCacheDir(), true);
        return cacheSizeBytes;
    }

    /**
     * The timestamp is written last, so it is only updated when every clearing step before it
     * returns normally.
     */
    void cleanCache() {
        Fresco.getImagePipeline().clearDiskCaches();
        CacheCleaner cleaner = new CacheCleaner(BaseApplication.getInst().getContext());
        cleaner.clean();
        final String cacheDir = ToolUtils.getCacheDirPath(BaseApplication.getInst().getContext());
        ToolUtils.clearDir(cacheDir + "/ss-http-cache-v2/");
        ToolUtils.clearDir(cacheDir + "/org.chromium.android_webview/");
        prefs.edit().putLong("last_clean_cache_time", new Date().getTime()).apply();
    }

    /**
     * Rules are checked in order and the first match returns true, so a clean that is overdue
     * (86,400,000 ms) skips measuring the cache. With no recorded time it also returns true at
     * once.
     */
    boolean shouldCleanAfterDay() {
        long lastCleanTime = prefs.getLong("last_clean_cache_time", -1);
        long now = new Date().getTime();
        if (lastCleanTime == -1 || (now - lastCleanTime >= 24 * 3600 * 1000)) {
            showAndLogCleanMessage("触发了自动清理缓存：距离上次清理超过24小时");
            return true;
        }
        final int MAX_SIZE = 300;
        // Integer division truncates: 315,000,000 bytes is about 300.4 MB, becomes 300, and so
        // does not pass the limit.
        int cacheSizeMb = (int) (getCacheSize() / 1024 / 1024);
        if (cacheSizeMb > MAX_SIZE) {
            showAndLogCleanMessage("触发了自动清理缓存：缓存文件超过300M");
            return true;
        }
        final float MAX_RATIO = 0.01f;
        // Catches smaller devices: at 16,384 MB total storage the limit is 163.84 MB, which is
        // below the 300 MB rule.
        if (1.0f * cacheSizeMb > getTotalStorageMb() * MAX_RATIO) {
            showAndLogCleanMessage("触发了自动清理缓存：缓存总大小超过设备空间总大小的1%");
            return true;
        }
        final float MIN_AVAILABLE_RATIO = 0.1f;
        if (getAvailableStorageRatio() < MIN_AVAILABLE_RATIO) {
            showAndLogCleanMessage("触发了自动清理缓存：当前设备空间不足（小于10%）");
            return true;
        }
        return false;
    }

    /**
     * Same order and structure as shouldCleanAfterDay, with tighter limits; 5 * 60 * 1000 =
     * 300,000 ms.
     */
    boolean shouldCleanAfterFiveMinutes() {
        long lastCleanTime = prefs.getLong("last_clean_cache_time", -1);
        long now = new Date().getTime();
        if (lastCleanTime == -1 || (now - lastCleanTime >= 5 * 60 * 1000)) {
            showAndLogCleanMessage("触发了自动清理缓存：距离上次清理超过5分钟");
            return true;
        }
        final int MAX_SIZE = 10;
        int cacheSizeMb = (int) (getCacheSize() / 1024 / 1024);
        if (cacheSizeMb > MAX_SIZE) {
            showAndLogCleanMessage("触发了自动清理缓存：缓存文件超过10M");
            return true;
        }
        final float MAX_RATIO = 0.001f;
        if (1.0f * cacheSizeMb > getTotalStorageMb() * MAX_RATIO) {
            showAndLogCleanMessage("触发了自动清理缓存：缓存总大小超过设备空间总大小的0.1%");
            return true;
        }
        final float MIN_AVAILABLE_RATIO = 0.5f;
        if (getAvailableStorageRatio() < MIN_AVAILABLE_RATIO) {
            showAndLogCleanMessage("触发了自动清理缓存：当前设备空间不足（小于50%）");
            return true;
        }

        return false;
    }


    /**
     * Always logs; the toast is shown only while the test flag is on.
     */
    private void showAndLogCleanMessage(String msg) {
        Logger.d("AppCacheManager", msg);
        if (SettingsStore.getInstance().getBoolean("video_auto_clean_cache_test_btn_enabled", false)) {
            // The checks may run on the task thread; the toast needs the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils2.showToast(BaseApplication.getInst(), msg, Toast.LENGTH_SHORT);
                }
            });
        }
    }

    /**
     * The multiplication happens in long before the cast, so large partitions do not overflow.
     * Example: 4,096-byte blocks × 4,194,304 blocks = 16,384 MB.
     */
    private int getTotalStorageMb() {
        StatFs sf = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = sf.getBlockSize();
        long blockCount = sf.getBlockCount();
        return (int) (blockSize * blockCount / 1024 / 1024);
    }

    /**
     * blockCount is a float, so the division is floating point: 2,000 available of 10,000 gives
     * 0.2. A zero count gives NaN, which fails the "<" check.
     */
    private float getAvailableStorageRatio() {
        StatFs sf = new StatFs(Environment.getDataDirectory().getPath());
        float blockCount = sf.getBlockCount();
        long availableCount = sf.getAvailableBlocks();
        return availableCount / blockCount;
    }
}
