package com.veldavia.builddependencies.fixer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Description of an unpacked patch, read from the patch.json file at the top of the patch
 * directory. The dex is the first ".dex" file in that directory, the same entry whose signature
 * ApkFileUtils checks.
 *
 * patch.json keys: patch_version (int), min_host_version and max_host_version (int, inclusive;
 * missing means no bound), process_names (array, see PatchManager for the matching rules),
 * apply_sync (boolean) and fixers (object mapping each target class name to its fixer class name).
 */
final class PatchInfo {

    static final String INFO_FILE_NAME = "patch.json";

    int patchVersion;
    int minHostVersion;
    int maxHostVersion;
    final List<String> processNames = new ArrayList<>();
    boolean applySync;
    File dexFile;
    final Map<String, String> fixerClasses = new HashMap<>();

    private PatchInfo() {
    }

    /**
     * Returns null when the info file or the dex is missing, or the info cannot be parsed.
     */
    static PatchInfo load(File patchDir) {
        try {
            File infoFile = new File(patchDir, INFO_FILE_NAME);
            if (!infoFile.isFile()) {
                return null;
            }
            String text = ApkFileUtils.readFile(infoFile);
            if (text == null) {
                return null;
            }
            JSONObject json = new JSONObject(text);
            PatchInfo info = new PatchInfo();
            info.patchVersion = json.getInt("patch_version");
            info.minHostVersion = json.optInt("min_host_version", 0);
            info.maxHostVersion = json.optInt("max_host_version", Integer.MAX_VALUE);
            info.applySync = json.optBoolean("apply_sync", false);
            JSONArray processes = json.optJSONArray("process_names");
            if (processes != null) {
                for (int i = 0; i < processes.length(); i++) {
                    info.processNames.add(processes.getString(i));
                }
            }
            JSONObject fixers = json.optJSONObject("fixers");
            if (fixers != null) {
                Iterator<String> keys = fixers.keys();
                while (keys.hasNext()) {
                    String target = keys.next();
                    info.fixerClasses.put(target, fixers.getString(target));
                }
            }
            info.dexFile = findDexFile(patchDir);
            if (info.dexFile == null) {
                return null;
            }
            return info;
        } catch (Throwable e) {
            return null;
        }
    }

    private static File findDexFile(File patchDir) {
        File[] files = patchDir.listFiles();
        if (files == null) {
            return null;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".dex")) {
                return file;
            }
        }
        return null;
    }

    boolean isHostVersionSupported(int hostVersion) {
        return hostVersion >= minHostVersion && hostVersion <= maxHostVersion;
    }
}
