/*
 * Configures ALog from two resolved directories, then registers two CloudMessageManager hooks: a
 * log-file provider and a "heap_dump" command handler. A static flag is set before any work, so a
 * failed or aborted first attempt is never retried. Each directory is looked up in three steps:
 * the library default, a subfolder of the internal files dir, then a subfolder of the external
 * files dir. Every failed step is sent as an analytics event with a numbered reason.
 */
package com.alvabex.android.tv.alog;

import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.concurrent.TTExecutors;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.hostcommon.proxy.common.applog.AppLogCompat;
import com.alvabex.jupiter.HeapDumpReporter;
import com.veldavia.builddependencies.util.ImportantLog;
import com.monitor.cloudmessage.CloudMessageManager;
import com.monitor.cloudmessage.callback.LogFileProvider;
import com.monitor.cloudmessage.command.CloudCommand;
import com.monitor.cloudmessage.entity.ProviderResult;
import com.monitor.cloudmessage.handler.impl.CloudRequest;
import com.ss.android.agilelogger.ALog;
import com.ss.android.agilelogger.ALogConfig;
import com.ss.android.agilelogger.utils.FileUtils;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * Sets up ALog once per process and registers the log-file provider used for cloud log requests
 * and the heap-dump command handler.
 */
public class ALogInitializer {
    /**
     * Set to true on the first call whether or not setup later succeeds.
     */
    private static boolean initialized;

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        try {
            String fileCacheDir = resolveLogDir();
            String bufferFileDir = resolveBufferDir();
            // Either path empty returns from init, which also skips registering the provider
            // and the heap-dump handler below.
            if (TextUtils.isEmpty(fileCacheDir)) {
                AppLogCompat.onEventV3("alog_init_error", "reason", "getALogCacheDir is null");
                ImportantLog.w("ALOG", "getALogCacheDir file path is null");
                return;
            }
            if (TextUtils.isEmpty(bufferFileDir)) {
                AppLogCompat.onEventV3("alog_init_error", "reason", "getALogBufferDir is null");
                ImportantLog.w("ALOG", "getALogBufferDir file path is null");
                return;
            }

            // The whole log dir is capped at 20 × 1024 × 1024 = 20,971,520 bytes, and each file at
            // 2,097,152 bytes.
            ALogConfig config = new ALogConfig.Builder(BaseApplication.getInst())
                .setMaxDirSize(20 * 1024 * 1024)
                .setPerSize(2 * 1024 * 1024)
                .setLogDirPath(fileCacheDir)
                .setBufferDirPath(bufferFileDir)
                .setOffloadMainThreadWrite(true)
                .build();
            ALog.setsPackageClassName(Logger.class.getCanonicalName());
            ALog.changeLevel(4);
            ALog.setDebug(false);
            // These static settings are applied even when alogEnable is off; only ALog.init is
            // gated by that setting.
            ALog.setOuterExecutorService(TTExecutors.getScheduledThreadPool());
            if ((AppSettings.getInstance().alogEnable.enable())) {
                ALog.init(config);
            } else {
                ImportantLog.w("ALOG", "ALog.init disable");
            }
        } catch (Exception e) {
            // An exception here does not return, so the provider and heap-dump handler below are
            // still registered.
            AppLogCompat.onEventV3("alog_init_error", "reason", e.toString());
            ImportantLog.d("ALOG", "file path exception:" + e.toString());
        }
        CloudMessageManager.setLogFileProvider(new LogFileProvider() {
            // Keeps the last list found so getResult can report on it; getResult therefore
            // reflects the most recent getLogFiles call.
            private List<String> logFiles;

            @Override
            public List<String> getLogFiles(long startTime, long endTime, JSONObject extra) {
                // When startTime >= endTime, nothing is flushed and the previous list, or null, is
                // returned again. For example, start = end = 1000 returns the earlier result.
                if (startTime < endTime) {
                    // 打包落盘
                    ALog.flush();
                    ALog.forceLogSharding();
                    // give the flush time to finish, but never block the main thread
                    if (Looper.getMainLooper() != Looper.myLooper()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                    }
                    // The lookup runs after the flush and sharding, so entries written just before
                    // the request can be included.
                    logFiles = ALog.getALogFiles(startTime, endTime);
                }
                return logFiles;
            }

            @Override
            public ProviderResult getResult() {
                // Both a null list and an empty list count as no logs; only then is the failure
                // message attached.
                boolean hasLogs = logFiles != null && logFiles.size() > 0;
                return ProviderResult.create(hasLogs, hasLogs ? "" : "本地未找到该时间段的ALog日志文件", null);
            }
        });
        // A server's heap-dump command is answered with the dumps the crash handler wrote.
        CloudMessageManager.registerCommandHandler("heap_dump", new CloudMessageManager.CommandHandler() {
            @Override
            public boolean handle(CloudRequest request, CloudCommand command) {
                // The handler's return value is whatever uploadHeapDumps reports.
                return HeapDumpReporter.uploadHeapDumps(request, command);
            }
        });
    }

    /**
     * Returns the first path found and null only if all three steps fail. The second step returns
     * its path without checking that mkdirs succeeded.
     */
    private static String resolveLogDir() {
        String logPath = null;

        try {
            logPath = FileUtils.getDefaultLogDir(BaseApplication.getInst()).getAbsolutePath();
            if (!TextUtils.isEmpty(logPath)) {
                return logPath;
            }
        } catch (Exception e) {
            // The reason prefixes "1" to "3" tell which step failed; resolveBufferDir uses "4" to
            // "6".
            AppLogCompat.onEventV3("alog_path_error", "reason", "1" + e.toString());
        }

        try {
            //1️⃣尝试获取私有文件目录
            File logsDir = new File(BaseApplication.getInst().getFilesDir(), "logs");
            if (!logsDir.exists()) {
                logsDir.mkdirs();
            }
            logPath = logsDir.getAbsolutePath();
            return logPath;
        } catch (Exception e) {
            AppLogCompat.onEventV3("alog_path_error", "reason", "2" + e.toString());
        }

        try {
            //2️⃣尝试获取外部存储的私有目录
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File logsDir = BaseApplication.getInst().getExternalFilesDir("logs");
                if (logsDir != null) {
                    if (!logsDir.exists()) {
                        logsDir.mkdirs();
                    }
                    logPath = logsDir.getAbsolutePath();
                    return logPath;
                }
            }
        } catch (Exception e) {
            AppLogCompat.onEventV3("alog_path_error", "reason", "3" + e.toString());
        }

        return null;
    }


    /**
     * Follows the same three-step order as resolveLogDir, but with "ALOG" subfolders, and likewise
     * returns the second step's path without checking mkdirs.
     */
    private static String resolveBufferDir() {
        String bufferDir = null;

        try {
            bufferDir = FileUtils.getBufferDirPath(BaseApplication.getInst());
            if (!TextUtils.isEmpty(bufferDir)) {
                return bufferDir;
            }
        } catch (Exception e) {
            AppLogCompat.onEventV3("alog_path_error", "reason", "4" + e.toString());
        }

        try {
            //1️⃣尝试获取私有文件目录
            File logsDir = new File(BaseApplication.getInst().getFilesDir(), "ALOG");
            if (!logsDir.exists()) {
                logsDir.mkdirs();
            }
            bufferDir = logsDir.getAbsolutePath();
            return bufferDir;
        } catch (Exception e) {
            AppLogCompat.onEventV3("alog_path_error", "reason", "5" + e.toString());
        }

        try {
            //2️⃣尝试获取外部存储的私有目录
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File logsDir = BaseApplication.getInst().getExternalFilesDir("ALOG");
                if (logsDir != null) {
                    if (!logsDir.exists()) {
                        logsDir.mkdirs();
                    }
                    bufferDir = logsDir.getAbsolutePath();
                    return bufferDir;
                }
            }
        } catch (Exception e) {
            AppLogCompat.onEventV3("alog_path_error", "reason", "6" + e.toString());
        }

        return null;
    }
}
