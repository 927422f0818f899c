/*
 * Runs a full compile of the plugin dex files listed in the Dex2Oat shared preferences, where each
 * key is a plugin package and each value is its version. scheduleDexOpt waits the configured delay
 * on the main handler, then waits until the main queue is idle, and then hands the work to the
 * Mira fast executor. For each record, the dex is loaded into a separate output file, a valid ELF
 * result is swapped in for the existing oat file, and the record is removed.
 */
package com.alvabex.android.common.businesslib.plugin.dexopt;

import android.os.Build;
import android.os.Looper;
import android.os.MessageQueue;

import com.bytedance.mira.helper.MiraThreadPoolHelper;
import com.bytedance.mira.helper.PluginDirHelper;
import com.bytedance.mira.log.MiraLogger;
import com.bytedance.mira.oat.Dex2OatHelper;
import com.bytedance.mira.oat.ShareElfFile;
import com.bytedance.vm.ArtVerifier;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.commonbase.hooks.MainThreadHandler;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Desc: dex optimizer
 */
public class DexOptimizer {

    //安排dex编译
    public static void scheduleDexOpt() {
        // Nothing is scheduled when Dex2OatHelper reports that the OAT version is unsupported for
        // this SDK level.
        if (!Dex2OatHelper.isOatRightVersion(Build.VERSION.SDK_INT)) {
            return;
        }
        MainThreadHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The runnable is posted to the main handler, so myQueue() here is the main
                // looper's queue; returning false removes the idle handler after its single run.
                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                    @Override
                    public boolean queueIdle() {
                        compileAllDex();
                        return false;
                    }
                });
            }
        },AppSettings.getInstance().compDexOatDelayTime.get());
    }

    //全部编译
    static void compileAllDex() {
        MiraLogger.d("-XSG-开始进行完全编译dex");
        MiraThreadPoolHelper.sMiraFastExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, ?> optRecord = Dex2OatHelper.getOatSharedPreferences(BaseApplication.getInst()).getAll();
                if (optRecord == null || optRecord.isEmpty()) {
                    MiraLogger.d("-XSG-无需编译dex");
                    return;
                }

                if (AppSettings.getInstance().disableArtClassVerifyEnabled.enable()) {
                    ArtVerifier.setArtVerificationEnabled(true);
                }
                for (Map.Entry<String, ?> entry : optRecord.entrySet()) {
                    // Each value is cast to Integer, so a value of any other type throws
                    // ClassCastException and ends the run for the remaining records.
                    compilePackage(entry.getKey(), (Integer) entry.getValue());
                }

                if (AppSettings.getInstance().disableArtClassVerifyEnabled.enable()) {
                    ArtVerifier.setArtVerificationEnabled(false);
                }
                MiraLogger.d("-XSG-完全编译dex结束");
            }
        });
    }

    /**
     * 编译指定插件
     */
    static void compilePackage(String packageName, int packageVersion) {
        // A record whose version directory no longer exists is dropped without compiling.
        // Otherwise the record is dropped only after loadDex succeeds, so a failed load leaves it
        // for the next scheduled run, while a failed move does not keep it.
        if (!PluginDirHelper.isPackageVersionDirExists(packageName, packageVersion)) {
            removeOatRecord(packageName);
            return;
        }
        String sourcePath = PluginDirHelper.getSourceFile(packageName, packageVersion);
        MiraLogger.d("-XSG-开始完全编译dex：" + sourcePath);
        String targetDir = PluginDirHelper.getDalvikCacheDir(packageName, packageVersion);

        // Compiles into a separate xsgCompFully file in the dalvik cache directory; moveOatFile
        // later renames it to the name that getOatFileName derives.
        String outputFileName = targetDir + File.separator + "xsgCompFully" + Dex2OatHelper.getOatFileExtension(sourcePath);
        String targetOatFileName = targetDir + File.separator + getOatFileName(sourcePath);
        if (loadDexFile(sourcePath, outputFileName)) {
            moveOatFile(outputFileName, targetOatFileName);
            removeOatRecord(packageName);
        }
    }

    /**
     * 直接加载dex,触发dex编译
     */
    private static boolean loadDexFile(String sourcePath, String outputFileName) {
        //直接加载dex方式进行编译
        try {
            // Passing an output path makes the runtime write the optimized file there; only
            // IOException counts as failure.
            DexFile.loadDex(sourcePath, outputFileName, 0);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * 将dex文件移动到插件模块所在目录下
     */
    private static void moveOatFile(String fromPath, String toPath) {
        File outputFile = new File(fromPath);
        // The existing target is first renamed to a .temp backup, so the move happens only when
        // that file exists. If the second rename fails, the old file stays under the .temp name,
        // and the backup is deleted only after both renames succeed.
        if (ShareElfFile.checkElfFile(outputFile)) {
            File targetFile = new File(toPath);
            File tempBack = renameFile(targetFile, targetFile.getAbsolutePath() + ".temp");
            if (tempBack == null) {
                return;
            }
            File resultFile = renameFile(outputFile, toPath);
            if (resultFile == null) {
                return;
            }
            tempBack.delete();
        }
    }

    private static void removeOatRecord(String packageName) {
        Dex2OatHelper.getOatSharedPreferences(BaseApplication.getInst()).edit().remove(packageName).apply();
    }


    private static File renameFile(File file, String toPath) {
        File toFile = new File(toPath);
        boolean result = file.renameTo(toFile);
        return result ? toFile : null;
    }

    /**
     * 获取dex输出文件名
     */
    private static String getOatFileName(String sourcePath) {
        // On API 26 and later, base.apk becomes base.odex, classes.dex is kept, and lib.jar
        // becomes lib.jar.odex; below API 26 the added suffix is .dex. A file name with no dot
        // makes substring(-1) throw.
        String sourceFileName = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
        String srcSuffix = sourceFileName.substring(sourceFileName.lastIndexOf("."));
        String dstSuffix = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? ".odex" : ".dex";
        if (".dex".equals(srcSuffix)) {
            return sourceFileName;
        } else if (".zip".equals(srcSuffix) || ".apk".equals(srcSuffix)) {
            return sourceFileName.replace(srcSuffix, dstSuffix);
        }
        return sourceFileName + dstSuffix;
    }

}
