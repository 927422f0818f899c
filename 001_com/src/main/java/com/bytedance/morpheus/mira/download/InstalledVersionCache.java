/*
 * Remembers package and version pairs that are installed or for which a non-predownload download
 * has ended, keyed as package name, underscore, version. The constructor seeds it from Mira's
 * installed plugins; containsVersion checks only whether the key is present, and the stored value
 * is never read.
 */
package com.bytedance.morpheus.mira.download;

import com.bytedance.mira.Mira;

import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;

public class InstalledVersionCache {

    private static volatile InstalledVersionCache instance;

    private Map<String, Integer> versions = new ConcurrentHashMap<>();


    private InstalledVersionCache() {
        List<String> packageNameList = Mira.getInstalledPackageNames();
        for (String packageName : packageNameList) {
            int version = Mira.getInstalledPluginVersion(packageName);
            // For example, package com.example.demo at version 12 becomes key com.example.demo_12.
            versions.put(packageName + "_" + version, 0);
        }
    }

    public static InstalledVersionCache getInstance() {
        if (instance == null) {
            synchronized (InstalledVersionCache.class) {
                if (instance == null) {
                    instance = new InstalledVersionCache();
                }
            }
        }
        return instance;
    }

    public void putVersion(String packageName, int version, int data) {
        versions.put(packageName + "_" + version, data);
    }

    public boolean containsVersion(String packageName, int version) {
        return versions.containsKey(packageName + "_" + version);
    }

}
