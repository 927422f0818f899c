/* Stand-in for the outside SDK class com.bytedance.mira.pm.PluginPackageParser (reads a plugin apk's components through the platform PackageManager); only the members this project calls. */
package com.bytedance.mira.pm;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.bytedance.mira.Mira;
import com.bytedance.mira.helper.PluginDirHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The archive is read with PackageManager.getPackageArchiveInfo. That API gives no intent
 * filters, so components come back with empty filter lists and are found by component name.
 */
public class PluginPackageParser {
    private static final int PARSE_FLAGS = PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS
            | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA;

    public static PluginPackageParser create() {
        return new PluginPackageParser();
    }

    /** The parsed package, or null when the file cannot be read as a package. */
    public Package parsePackage(File apk, int flags) {
        Context context = Mira.getAppContext();
        if (context == null || apk == null || !apk.isFile()) {
            return null;
        }
        String path = apk.getAbsolutePath();
        PackageInfo pi = context.getPackageManager().getPackageArchiveInfo(path, PARSE_FLAGS | flags);
        if (pi == null || pi.packageName == null) {
            return null;
        }
        Package pkg = new Package();
        pkg.packageName = pi.packageName;
        pkg.mVersionCode = pi.versionCode;
        pkg.mVersionName = pi.versionName;
        ApplicationInfo ai = pi.applicationInfo != null ? pi.applicationInfo : new ApplicationInfo();
        ai.packageName = pi.packageName;
        ai.sourceDir = path;
        ai.publicSourceDir = path;
        ai.nativeLibraryDir = PluginDirHelper.getNativeLibraryDir(pi.packageName, pi.versionCode);
        pkg.applicationInfo = ai;
        pkg.mAppMetaData = ai.metaData;
        if (pi.activities != null) {
            for (ActivityInfo info : pi.activities) {
                pkg.activities.add(new Activity(pkg, fix(info, ai)));
            }
        }
        if (pi.receivers != null) {
            for (ActivityInfo info : pi.receivers) {
                pkg.receivers.add(new Activity(pkg, fix(info, ai)));
            }
        }
        if (pi.services != null) {
            for (ServiceInfo info : pi.services) {
                info.packageName = pi.packageName;
                info.applicationInfo = ai;
                pkg.services.add(new Service(pkg, info));
            }
        }
        if (pi.providers != null) {
            for (ProviderInfo info : pi.providers) {
                info.packageName = pi.packageName;
                info.applicationInfo = ai;
                pkg.providers.add(new Provider(pkg, info));
            }
        }
        return pkg;
    }

    private static ActivityInfo fix(ActivityInfo info, ApplicationInfo ai) {
        info.packageName = ai.packageName;
        info.applicationInfo = ai;
        return info;
    }

    public static PackageInfo generatePackageInfo(Package p, int flags) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = p.packageName;
        pi.versionCode = p.mVersionCode;
        pi.versionName = p.mVersionName;
        pi.applicationInfo = generateApplicationInfo(p, flags);
        if ((flags & PackageManager.GET_ACTIVITIES) != 0) {
            pi.activities = activityInfos(p.activities, flags);
        }
        if ((flags & PackageManager.GET_RECEIVERS) != 0) {
            pi.receivers = activityInfos(p.receivers, flags);
        }
        if ((flags & PackageManager.GET_SERVICES) != 0) {
            ServiceInfo[] out = new ServiceInfo[p.services.size()];
            for (int i = 0; i < out.length; i++) {
                out[i] = generateServiceInfo(p.services.get(i), flags);
            }
            pi.services = out;
        }
        if ((flags & PackageManager.GET_PROVIDERS) != 0) {
            ProviderInfo[] out = new ProviderInfo[p.providers.size()];
            for (int i = 0; i < out.length; i++) {
                out[i] = generateProviderInfo(p.providers.get(i), flags);
            }
            pi.providers = out;
        }
        return pi;
    }

    private static ActivityInfo[] activityInfos(List<Activity> list, int flags) {
        ActivityInfo[] out = new ActivityInfo[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = generateActivityInfo(list.get(i), flags);
        }
        return out;
    }

    /** A copy; meta-data only with GET_META_DATA. */
    public static ApplicationInfo generateApplicationInfo(Package p, int flags) {
        if (p == null || p.applicationInfo == null) {
            return null;
        }
        ApplicationInfo ai = new ApplicationInfo(p.applicationInfo);
        if ((flags & PackageManager.GET_META_DATA) == 0) {
            ai.metaData = null;
        }
        return ai;
    }

    public static ActivityInfo generateActivityInfo(Activity a, int flags) {
        if (a == null || a.info == null) {
            return null;
        }
        ActivityInfo info = new ActivityInfo(a.info);
        if ((flags & PackageManager.GET_META_DATA) == 0) {
            info.metaData = null;
        }
        return info;
    }

    public static ServiceInfo generateServiceInfo(Service s, int flags) {
        if (s == null || s.info == null) {
            return null;
        }
        ServiceInfo info = new ServiceInfo(s.info);
        if ((flags & PackageManager.GET_META_DATA) == 0) {
            info.metaData = null;
        }
        return info;
    }

    public static ProviderInfo generateProviderInfo(Provider p, int flags) {
        if (p == null || p.info == null) {
            return null;
        }
        ProviderInfo info = new ProviderInfo(p.info);
        if ((flags & PackageManager.GET_META_DATA) == 0) {
            info.metaData = null;
        }
        return info;
    }

    public static final class Package {
        public String packageName;
        public int mVersionCode;
        public String mVersionName;
        public ApplicationInfo applicationInfo;
        public Bundle mAppMetaData;
        public final List<Activity> activities = new ArrayList<>();
        public final List<Activity> receivers = new ArrayList<>();
        public final List<Service> services = new ArrayList<>();
        public final List<Provider> providers = new ArrayList<>();

        @Override
        public String toString() {
            return "Package{" + packageName + " " + mVersionCode + "}";
        }
    }

    public static final class Activity {
        public final Package owner;
        public final ActivityInfo info;
        public final String className;
        /** ActivityIntentInfo elements; a raw list because callers read it both as those and as IntentFilter. */
        @SuppressWarnings("rawtypes")
        public final ArrayList intents = new ArrayList();

        public Activity(Package owner, ActivityInfo info) {
            this.owner = owner;
            this.info = info;
            this.className = info.name;
        }
    }

    public static final class Service {
        public final Package owner;
        public final ServiceInfo info;
        public final String className;
        public final ArrayList<ServiceIntentInfo> intents = new ArrayList<>();

        public Service(Package owner, ServiceInfo info) {
            this.owner = owner;
            this.info = info;
            this.className = info.name;
        }
    }

    public static final class Provider {
        public final Package owner;
        public final ProviderInfo info;
        public final String className;
        public final ArrayList<ProviderIntentInfo> intents = new ArrayList<>();

        public Provider(Package owner, ProviderInfo info) {
            this.owner = owner;
            this.info = info;
            this.className = info.name;
        }
    }

    public static class IntentInfo extends IntentFilter {
    }

    public static final class ActivityIntentInfo extends IntentInfo {
        public final Activity activity;

        public ActivityIntentInfo(Activity activity) {
            this.activity = activity;
        }
    }

    public static final class ServiceIntentInfo extends IntentInfo {
        public final Service service;

        public ServiceIntentInfo(Service service) {
            this.service = service;
        }
    }

    public static final class ProviderIntentInfo extends IntentInfo {
        public final Provider provider;

        public ProviderIntentInfo(Provider provider) {
            this.provider = provider;
        }
    }
}
