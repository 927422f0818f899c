/* Stand-in for the outside SDK class com.bytedance.mira.plugin.Plugin (one plugin's record: name, version, lifecycle); only the members this project uses. */
package com.bytedance.mira.plugin;

import com.bytedance.mira.core.MetaManager;

import java.util.ArrayList;
import java.util.List;

public class Plugin {
    /** Lifecycle values as the callers use them. */
    public static final int LIFE_NONE = 0;
    public static final int LIFE_INSTALLING = 1;
    public static final int LIFE_INSTALL_FAILED = 3;
    public static final int LIFE_INSTALLED = 4;
    public static final int LIFE_RESOLVING = 5;
    public static final int LIFE_RESOLVE_FAILED = 6;
    public static final int LIFE_RESOLVED = 7;
    public static final int LIFE_ACTIVE = 8;

    public String mPackageName;
    /** Installed version, 0 when nothing is installed. */
    public int mVersionCode;
    public int mLifeCycle = LIFE_NONE;
    public String mReleaseBuild;
    /** Version and MD5 of a copy shipped inside the host; 0 and "" when there is none. */
    public int mInternalPluginVersion;
    public String mInternalPluginMD5 = "";
    /** Host version range the plugin version works with. */
    public int mMinVersionCode;
    public int mMaxVersionCode = Integer.MAX_VALUE;
    public boolean mDisabledInDebug;
    public List<String> mExtraPackages = new ArrayList<>();

    public Plugin(String packageName) {
        this.mPackageName = packageName;
    }

    public boolean isUninstalled() {
        return mLifeCycle < LIFE_INSTALLED;
    }

    public boolean isInstalled() {
        return mLifeCycle >= LIFE_INSTALLED;
    }

    /** Installed but not resolved yet. */
    public boolean isUnresolved() {
        return mLifeCycle == LIFE_INSTALLED;
    }

    /** Resolved and not yet loaded. */
    public boolean isResolvedExactly() {
        return mLifeCycle == LIFE_RESOLVED;
    }

    /** Loaded in this process. */
    public boolean isActive() {
        return mLifeCycle == LIFE_ACTIVE;
    }

    public boolean isVersionInstalled(int versionCode) {
        return isInstalled() && mVersionCode == versionCode;
    }

    /** Records the host version range for the given plugin version. */
    public void setHostCompatVersion(int versionCode, int hostMin, int hostMax) {
        if (versionCode == mVersionCode) {
            mMinVersionCode = hostMin;
            mMaxVersionCode = hostMax;
        }
        MetaManager.getInst().setHostCompatVersion(mPackageName, versionCode, hostMin, hostMax);
    }

    @Override
    public String toString() {
        return "Plugin{" + mPackageName + ", version=" + mVersionCode + ", lifeCycle=" + mLifeCycle + "}";
    }
}
