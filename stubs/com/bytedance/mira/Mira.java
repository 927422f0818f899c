/* Stand-in for the outside SDK class com.bytedance.mira.Mira (plugin framework entry: app context, install/load/query of plugins); only the members this project calls. */
package com.bytedance.mira;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.bytedance.mira.core.MetaManager;
import com.bytedance.mira.helper.NativeLibHelper;
import com.bytedance.mira.log.MiraLogger;
import com.bytedance.mira.plugin.Plugin;
import com.bytedance.mira.plugin.PluginManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Mira {
    private static volatile Application sAppContext;
    private static volatile String sDataDir;

    /** Records the application; a different app data dir (a fresh app) clears the in-memory plugin state. */
    public static void setAppContext(Application application) {
        if (application == null) {
            return;
        }
        String dataDir = null;
        try {
            dataDir = application.getFilesDir().getAbsolutePath();
        } catch (Exception ignored) {
            // Not attached yet.
        }
        if (dataDir != null && sDataDir != null && !dataDir.equals(sDataDir)) {
            PluginManager.getInstance().reset();
        }
        if (dataDir != null) {
            sDataDir = dataDir;
        }
        sAppContext = application;
    }

    public static Application getAppContext() {
        return sAppContext;
    }

    public static void init(Context context) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app instanceof Application) {
            if (sAppContext == null) {
                setAppContext((Application) app);
            }
        } else if (context instanceof Application && sAppContext == null) {
            setAppContext((Application) context);
        }
    }

    /** Starts the framework; installed plugins are read lazily from their records. */
    public static void start() {
        MiraLogger.d("mira/init", "start, installed=" + (sAppContext == null ? "?" : getInstalledPackageNames()));
    }

    public static boolean isPluginInstalled(String packageName) {
        return getInstalledPluginVersion(packageName) >= 0;
    }

    /** Installed version, or -1 when the package is not installed. */
    public static int getInstalledPluginVersion(String packageName) {
        if (TextUtils.isEmpty(packageName) || sAppContext == null) {
            return -1;
        }
        return MetaManager.getInst().getInstalledVersion(packageName);
    }

    public static List<String> getInstalledPackageNames() {
        if (sAppContext == null) {
            return new ArrayList<>();
        }
        return MetaManager.getInst().getInstalledPackageNames();
    }

    public static Plugin getPlugin(String packageName) {
        return PluginManager.getInstance().getPlugin(packageName);
    }

    public static boolean loadPlugin(String packageName) {
        return PluginManager.getInstance().loadPlugin(packageName);
    }

    /** Installs the plugin file now, on the calling thread. */
    public static boolean installPlugin(File file) {
        return PluginManager.getInstance().syncInstall(file);
    }

    public static void unInstallPlugin(String packageName) {
        PluginManager.getInstance().delete(packageName);
    }

    public static void markOfflineFlag(String packageName) {
        MetaManager.getInst().setOffline(packageName, true);
    }

    public static boolean hasOfflineFlag(String packageName) {
        return MetaManager.getInst().isOffline(packageName);
    }

    public static void clearOfflineFlag(String packageName) {
        MetaManager.getInst().setOffline(packageName, false);
    }

    public static void registerPluginEventListener(MiraPluginEventListener listener) {
        PluginManager.getInstance().addPluginEventListener(listener);
    }

    /** This stand-in does not hook the ActivityThread handler, so the interceptor is never asked. */
    public static void setActivityThreadHInterceptor(MiraHandlerMsgInterceptor interceptor) {
    }

    public static String getHostAbi() {
        return NativeLibHelper.getHostAbi();
    }

    /** True when the apk has no native libraries or has some for the host ABI. */
    public static boolean isPluginApkMatchHostAbi(File apk) {
        if (apk == null || !apk.isFile()) {
            return false;
        }
        String hostAbi = getHostAbi();
        boolean hasLibs = false;
        try (ZipFile zip = new ZipFile(apk)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.startsWith("lib/") && name.endsWith(".so")) {
                    hasLibs = true;
                    if (name.startsWith("lib/" + hostAbi + "/")) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return !hasLibs;
    }
}
