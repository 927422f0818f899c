/*
 * Tracks deferred plugin files downloaded ahead of need. Each file is stored in the plugin
 * directory as its md5 plus .jar, and a preferences entry maps that md5 to its version code.
 * preDownloadPlugins starts downloads for deferred configs only after every entry of the regular
 * download list is in InstalledVersionCache. installIfPredownloaded later installs a stored file,
 * and cleanOldFiles removes old files that no deferred config names.
 */
package com.bytedance.morpheus.mira.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.bytedance.mira.Mira;
import com.bytedance.mira.log.MiraLogger;
import com.bytedance.morpheus.MorpheusContext;
import com.bytedance.morpheus.mira.config.PluginConfig;
import com.bytedance.morpheus.mira.config.PluginConfigManager;
import com.bytedance.morpheus.mira.util.PluginPaths;
import com.pluto.Pluto;

import java.io.File;

/**
 * 插件预下载管理：预下载的插件以 md5 命名保存，之后再按需安装。
 */
public class PreDownloadManager {
    private static volatile PreDownloadManager instance;
    private static final String TAG = "morpheus-" + PreDownloadManager.class.getSimpleName();

    private SharedPreferences preferences;

    public static PreDownloadManager getInstance() {
        if (instance == null) {
            synchronized (PreDownloadManager.class) {
                if (instance == null) {
                    instance = new PreDownloadManager();
                }
            }
        }

        return instance;
    }

    private PreDownloadManager() {
        preferences = Pluto.getSharedPreferences(MorpheusContext.getContext(), "morpheus_pre_download", Context.MODE_PRIVATE);
    }

    public void recordDownload(String md5, int versionCode, File srcFile) {
        // The preferences entry is written only if the move succeeds, so a recorded md5 has a file
        // at that moment; cleanOldFiles can still delete the file later.
        if (moveToPluginDir(md5, srcFile)) {
            preferences.edit().putInt(md5, versionCode).apply();
        }
    }

    public File getPluginFile(String md5) {
        String fileName = String.format("%s.jar", md5);
        return new File(PluginPaths.getPluginDir(), fileName);
    }

    public boolean isPluginPredownloaded(String md5) {
        // Both must hold, so an md5 whose file was deleted reads as not predownloaded and gets
        // downloaded again, even though its preferences entry remains.
        return preferences.contains(md5) && hasPluginFile(md5);
    }

    private boolean hasPluginFile(String md5) {
        String fileName = String.format("%s.jar", md5);
        return new File(PluginPaths.getPluginDir(), fileName).exists();
    }

    private boolean moveToPluginDir(String md5, File srcFile) {
        if (srcFile.exists()) {
            String fileName = String.format("%s.jar", md5);
            return srcFile.renameTo(new File(PluginPaths.getPluginDir(), fileName));
        }
        return false;
    }

    public void preDownloadPlugins() {
        // Locks on PluginConfigManager's class object while both lists are read and downloads are
        // started.
        synchronized (PluginConfigManager.class) {
            MiraLogger.d(TAG, "tryPreDownloadPlugins");

            // Any regular download whose package and version is not yet in the cache ends the
            // method with no predownload. For example, with A v3 cached and B v5 not cached, the
            // loop returns at B.
            for (PluginConfig pluginConfig : PluginConfigManager.getInstance().getDownloadList()) {
                InstalledVersionCache installedVersionCache = InstalledVersionCache.getInstance();
                // 如果待下载列表中的插件已安装了，则忽略
                if (installedVersionCache.containsVersion(pluginConfig.packageName, pluginConfig.versionCode)) {
                    continue;
                }
                // 待下载列表中还有未安装的插件，直接返回
                return;
            }

            for (PluginConfig pluginConfig : PluginConfigManager.getInstance().getDeferredList()) {
                // 检测是否已下载
                if (getInstance().isPluginPredownloaded(pluginConfig.md5)) {
                    continue;
                }
                MiraLogger.d(TAG, "preDownload plugin : " + pluginConfig.packageName + " : " + pluginConfig.versionCode);
                // pauseMode 0 leaves other downloads running. The download type comes from the
                // deferred config, and only type 3 skips resetPluginState when the download ends.
                PluginDownloader.getInstance().download2(pluginConfig.url, pluginConfig.packageName, pluginConfig.versionCode,
                        pluginConfig.md5, pluginConfig.isWifiOnly, pluginConfig.backupUrlList, pluginConfig.downloadType, 0);
            }
        }
    }

    public void cleanOldFiles() {
        // 删除修改时间超过24小时，而且未被延迟下载列表引用的文件
        String rootDir = PluginPaths.getPluginDir();
        File rootFileDir = new File(rootDir);
        File[] listFiles = rootFileDir.listFiles();
        if (listFiles == null) {
            return;
        }


        for (File file : listFiles) {
            // A file whose name contains any deferred md5 is kept regardless of age; the
            // preferences entries of deleted files are not removed here.
            if (!isActivePlugin(file.getName())) {

                // 24 * 3600 * 1000 is 86,400,000 ms, which fits in an int, and it is compared with
                // the file's age in milliseconds.
                boolean timeout = (System.currentTimeMillis() - file.lastModified() > 24 * 3600 * 1000); // 超过24小时

                if (timeout) {
                    file.delete();
                }
            }
        }
    }


    private boolean isActivePlugin(String fileName) {

        for (PluginConfig pluginConfig : PluginConfigManager.getInstance().getDeferredList()) {
            if (fileName.contains(pluginConfig.md5)) {
                return true;
            }
        }

        return false;
    }

    public boolean installIfPredownloaded(PluginConfig pluginConfig) {
        if (PreDownloadManager.getInstance().isPluginPredownloaded(pluginConfig.md5)) {
            // Returns true once the install has been requested; the preferences entry is not
            // touched here.
            Mira.installPlugin(PreDownloadManager.getInstance().getPluginFile(pluginConfig.md5));
            return true;
        }
        return false;
    }

}
