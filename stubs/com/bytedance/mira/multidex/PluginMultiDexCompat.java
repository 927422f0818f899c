/* Stand-in for the outside SDK class com.bytedance.mira.multidex.PluginMultiDexCompat (extracts a plugin's dex files where the VM cannot read multidex apks); only the members this project calls. */
package com.bytedance.mira.multidex;

import android.os.Build;

import com.bytedance.mira.helper.PluginDirHelper;
import com.bytedance.mira.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PluginMultiDexCompat {

    /** Only Dalvik (below API 21) lacks native multidex and needs the dex files extracted. */
    public static boolean isNeedExtract() {
        return Build.VERSION.SDK_INT < 21;
    }

    public static boolean isArt() {
        return Build.VERSION.SDK_INT >= 21;
    }

    /** Dalvik can open raw dex files directly. */
    public static boolean isSupportDirectDex() {
        return !isArt();
    }

    public static boolean isPluginExtract(String packageName, int versionCode) {
        return !listDex(packageName, versionCode).isEmpty();
    }

    /** Copies every classes*.dex entry of the apk into the version's dex dir. */
    public static boolean extract(File apk, String packageName, int versionCode) {
        File dir = new File(PluginDirHelper.getDexDir(packageName, versionCode));
        dir.mkdirs();
        try (ZipFile zip = new ZipFile(apk)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (name.startsWith("classes") && name.endsWith(".dex") && !name.contains("/")) {
                    try (InputStream in = zip.getInputStream(entry);
                         OutputStream out = new FileOutputStream(new File(dir, name))) {
                        IOUtils.copyStream(in, out);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Colon-separated extracted dex paths; the apk itself when nothing was extracted. */
    public static String buildMultiDexPath(String packageName, int versionCode) {
        List<String> dex = listDex(packageName, versionCode);
        if (dex.isEmpty()) {
            return PluginDirHelper.getSourceFile(packageName, versionCode);
        }
        StringBuilder sb = new StringBuilder();
        for (String path : dex) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(path);
        }
        return sb.toString();
    }

    private static List<String> listDex(String packageName, int versionCode) {
        List<String> result = new ArrayList<>();
        File[] files = new File(PluginDirHelper.getDexDir(packageName, versionCode)).listFiles();
        if (files == null) {
            return result;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.isFile() && f.getName().endsWith(".dex")) {
                result.add(f.getAbsolutePath());
            }
        }
        return result;
    }
}
