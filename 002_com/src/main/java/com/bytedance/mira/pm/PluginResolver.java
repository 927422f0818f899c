package com.bytedance.mira.pm;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.bytedance.mira.Mira;
import com.bytedance.mira.helper.PluginDirHelper;
import com.bytedance.mira.log.MiraLogger;
import com.bytedance.mira.plugin.Plugin;
import com.bytedance.mira.plugin.PluginManager;
import com.bytedance.mira.util.OSUtil;
import com.alvabex.android.tv.application.log.PluginLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Process-wide registry of parsed plugin packages. It answers lookups in the style of the package
 * manager from the `packages` map and four resolvers. Every read and write of the map and of the
 * resolvers' component maps happens while holding the `packages` monitor, so they change together.
 */
public class PluginResolver {
    private static final String TAG = "mira/ppm";

    /**
     * Created eagerly when the class loads, so `getInstance` never returns null.
     */
    private static PluginResolver instance = new PluginResolver();

    // Orders results by descending priority, preferred order, default flag and match quality.
    static final Comparator<ResolveInfo> RESOLVE_COMPARATOR = new Comparator<ResolveInfo>() {
        @Override
        public int compare(ResolveInfo resolveInfo, ResolveInfo resolveInfo2) {
            int i = resolveInfo.priority;
            int i2 = resolveInfo2.priority;
            if (i != i2) {
                return i > i2 ? -1 : 1;
            }
            int i3 = resolveInfo.preferredOrder;
            int i4 = resolveInfo2.preferredOrder;
            if (i3 != i4) {
                return i3 > i4 ? -1 : 1;
            } else if (resolveInfo.isDefault != resolveInfo2.isDefault) {
                return resolveInfo.isDefault ? -1 : 1;
            } else {
                int i5 = resolveInfo.match;
                int i6 = resolveInfo2.match;
                if (i5 != i6) {
                    return i5 > i6 ? -1 : 1;
                }
                return 0;
            }
        }
    };

    private final HashMap<String, PluginPackageParser.Package> packages = new HashMap<>();
    private final ActivityIntentResolver activityResolver = new ActivityIntentResolver();
    private final ServiceIntentResolver serviceResolver = new ServiceIntentResolver();
    /**
     * Receivers are kept apart from activities so that an activity query never returns a receiver,
     * and the other way round.
     */
    private final ActivityIntentResolver receiverResolver = new ActivityIntentResolver();
    private final ProviderIntentResolver providerResolver = new ProviderIntentResolver();

    public static PluginResolver getInstance() {
        return instance;
    }

    /**
     * Any existing entry for this package is removed first, so calling this again replaces it. A
     * missing source file or a null parse still returns true with nothing registered, so true does
     * not prove the package is present.
     */
    public boolean resolve(Plugin plugin) {
        try {
            removePackage(plugin.mPackageName);
            addPackage(PluginDirHelper.getSourceFile(plugin.mPackageName, plugin.mVersionCode), 0, plugin);
            return true;
        } catch (Exception e) {
            // Clears whatever is registered under the plugin's name after a failure. `addPackage`
            // stores the map entry only as its last step, so a throw before that leaves no map
            // entry under this name.
            removePackage(plugin.mPackageName);
            PluginLogger.error(TAG, "PluginResolver resolve plugin apk failed: " + plugin.mPackageName, e);
            return false;
        }
    }

    public void remove(String str) {
        removePackage(str);
    }

    public PackageInfo getPackageInfo(String str, int i) {
        synchronized (this.packages) {
            PluginPackageParser.Package packageR = this.packages.get(str);
            if (packageR != null) {
                return PluginPackageParser.generatePackageInfo(packageR, i);
            }
            return null;
        }
    }

    public ApplicationInfo getApplicationInfo(String str, int i) {
        ApplicationInfo generateApplicationInfo;
        synchronized (this.packages) {
            PluginPackageParser.Package packageR = this.packages.get(str);
            MiraLogger.e(TAG, "PluginResolver " + str + " " + packageR);
            if (packageR == null) {
                // With bit 128 set, an unknown name does not give null. It gives a copy of the
                // host application's info. Metadata from every loaded package is merged in only
                // when `PluginManager` treats `str` as a plugin package. When several packages
                // share a key, the one visited last wins.
                if ((i & 128) != 0) {
                    ApplicationInfo applicationInfo = new ApplicationInfo(Mira.getAppContext().getApplicationInfo());
                    if (applicationInfo.metaData == null) {
                        applicationInfo.metaData = new Bundle();
                    } else {
                        applicationInfo.metaData = new Bundle(applicationInfo.metaData);
                    }
                    for (PluginPackageParser.Package packageR2 : this.packages.values()) {
                        if (PluginManager.getInstance().isPluginPackage(str) && packageR2.mAppMetaData != null && !packageR2.mAppMetaData.isEmpty()) {
                            applicationInfo.metaData.putAll(packageR2.mAppMetaData);
                        }
                    }
                    return applicationInfo;
                }
                return null;
            }
            generateApplicationInfo = PluginPackageParser.generateApplicationInfo(packageR, i);
        }
        return generateApplicationInfo;
    }

    public ActivityInfo getActivityInfo(ComponentName componentName, int i) {
        synchronized (this.packages) {
            // Looks up the component's own package name first, then the alias kept under the host
            // package name for plugin components.
            PluginPackageParser.Activity activity = this.activityResolver.componentActivities.get(componentName);
            if (activity == null) {
                activity = this.activityResolver.pluginComponentActivities.get(componentName);
            }
            if (activity != null) {
                return PluginPackageParser.generateActivityInfo(activity, i);
            }
            return null;
        }
    }

    public ServiceInfo getServiceInfo(ComponentName componentName, int i) {
        synchronized (this.packages) {
            PluginPackageParser.Service service = this.serviceResolver.componentServices.get(componentName);
            if (service == null) {
                service = this.serviceResolver.pluginComponentServices.get(componentName);
            }
            if (service != null) {
                return PluginPackageParser.generateServiceInfo(service, i);
            }
            return null;
        }
    }

    public ActivityInfo getReceiverInfo(ComponentName componentName, int i) {
        synchronized (this.packages) {
            PluginPackageParser.Activity activity = this.receiverResolver.componentActivities.get(componentName);
            if (activity == null) {
                activity = this.receiverResolver.pluginComponentActivities.get(componentName);
            }
            if (activity != null) {
                return PluginPackageParser.generateActivityInfo(activity, i);
            }
            return null;
        }
    }

    public ProviderInfo getProviderInfo(ComponentName componentName, int i) {
        synchronized (this.packages) {
            PluginPackageParser.Provider provider = this.providerResolver.componentProviders.get(componentName);
            if (provider == null) {
                provider = this.providerResolver.pluginComponentProviders.get(componentName);
            }
            if (provider != null) {
                return PluginPackageParser.generateProviderInfo(provider, i);
            }
            return null;
        }
    }

    /**
     * Returns the first result of the sorted query, or null when the query gives null or nothing.
     */
    public ResolveInfo resolveIntent(Intent intent, String str, int i) {
        List<ResolveInfo> queryIntentActivities = queryIntentActivities(intent, str, i);
        if (queryIntentActivities != null && queryIntentActivities.size() > 0) {
            return queryIntentActivities.get(0);
        }
        return null;
    }

    public ResolveInfo resolveService(Intent intent, String str, int i) {
        List<ResolveInfo> queryIntentServices = queryIntentServices(intent, str, i);
        if (queryIntentServices != null && queryIntentServices.size() > 0) {
            return queryIntentServices.get(0);
        }
        return null;
    }

    /**
     * Checks every provider of every loaded package and returns the first whose authority equals
     * `str`. The `HashMap` iteration order decides which one wins when two packages declare the
     * same authority.
     */
    public ProviderInfo resolveContentProvider(String str, int i) {
        synchronized (this.packages) {
            for (PluginPackageParser.Package packageR : this.packages.values()) {
                List list = packageR.providers;
                if (list != null && list.size() > 0) {
                    Iterator it2 = list.iterator();
                    while (it2.hasNext()) {
                        ProviderInfo generateProviderInfo = PluginPackageParser.generateProviderInfo((PluginPackageParser.Provider) it2.next(), i);
                        if (generateProviderInfo != null && TextUtils.equals(str, generateProviderInfo.authority)) {
                            return generateProviderInfo;
                        }
                    }
                }
            }
            return null;
        }
    }

    public List<ResolveInfo> queryIntentActivities(Intent intent, String str, int i) {
        ComponentName component = intent.getComponent();
        // On newer releases, an intent with no component but with a selector is resolved through
        // the selector instead. Both the component and the package checks below then come from the
        // selector.
        if (component == null && OSUtil.isAndroidI_MR1Higher() && intent.getSelector() != null) {
            intent = intent.getSelector();
            component = intent.getComponent();
        }
        if (component != null) {
            // An explicit component gives a list of at most one entry, and an empty list when it
            // is unknown. It is never null.
            ArrayList arrayList = new ArrayList(1);
            ActivityInfo activityInfo = getActivityInfo(component, i);
            if (activityInfo != null) {
                ResolveInfo resolveInfo = new ResolveInfo();
                resolveInfo.activityInfo = activityInfo;
                arrayList.add(resolveInfo);
            }
            return arrayList;
        }
        synchronized (this.packages) {
            String str2 = intent.getPackage();
            if (!TextUtils.isEmpty(str2)) {
                PluginPackageParser.Package packageR = this.packages.get(str2);
                if (packageR != null) {
                    // With an explicit package that is loaded, only that package's activities are
                    // searched. An unknown package falls through to a search over every registered
                    // filter rather than returning an empty result.
                    return this.activityResolver.queryIntentForPackage(intent, str, packageR.activities, i);
                }
            }
            return this.activityResolver.queryIntent(intent, str, i);
        }
    }

    public List<ResolveInfo> queryIntentServices(Intent intent, String str, int i) {
        ComponentName component = intent.getComponent();
        if (component == null && OSUtil.isAndroidI_MR1Higher() && intent.getSelector() != null) {
            intent = intent.getSelector();
            component = intent.getComponent();
        }
        if (component != null) {
            ArrayList arrayList = new ArrayList(1);
            ServiceInfo serviceInfo = getServiceInfo(component, i);
            if (serviceInfo != null) {
                ResolveInfo resolveInfo = new ResolveInfo();
                resolveInfo.serviceInfo = serviceInfo;
                arrayList.add(resolveInfo);
            }
            return arrayList;
        }
        synchronized (this.packages) {
            String str2 = intent.getPackage();
            if (!TextUtils.isEmpty(str2)) {
                PluginPackageParser.Package packageR = this.packages.get(str2);
                if (packageR != null) {
                    return this.serviceResolver.queryIntentForPackage(intent, str, packageR.services, i);
                }
            }
            return this.serviceResolver.queryIntent(intent, str, i);
        }
    }

    public List<ResolveInfo> queryIntentReceivers(Intent intent, String str, int i) {
        ComponentName component = intent.getComponent();
        if (component == null && OSUtil.isAndroidI_MR1Higher() && intent.getSelector() != null) {
            intent = intent.getSelector();
            component = intent.getComponent();
        }
        if (component != null) {
            ArrayList arrayList = new ArrayList(1);
            ActivityInfo receiverInfo = getReceiverInfo(component, i);
            if (receiverInfo != null) {
                ResolveInfo resolveInfo = new ResolveInfo();
                resolveInfo.activityInfo = receiverInfo;
                arrayList.add(resolveInfo);
            }
            return arrayList;
        }
        synchronized (this.packages) {
            String str2 = intent.getPackage();
            if (!TextUtils.isEmpty(str2)) {
                PluginPackageParser.Package packageR = this.packages.get(str2);
                if (packageR != null) {
                    return this.receiverResolver.queryIntentForPackage(intent, str, packageR.receivers, i);
                }
            }
            return this.receiverResolver.queryIntent(intent, str, i);
        }
    }

    /**
     * Unlike the other three queries, providers ignore the intent's selector.
     */
    public List<ResolveInfo> queryIntentProviders(Intent intent, String str, int i) {
        ComponentName component = intent.getComponent();
        if (component != null) {
            ArrayList arrayList = new ArrayList(1);
            ProviderInfo providerInfo = getProviderInfo(component, i);
            if (providerInfo != null) {
                ResolveInfo resolveInfo = new ResolveInfo();
                resolveInfo.providerInfo = providerInfo;
                arrayList.add(resolveInfo);
            }
            return arrayList;
        }
        synchronized (this.packages) {
            String str2 = intent.getPackage();
            if (!TextUtils.isEmpty(str2)) {
                PluginPackageParser.Package packageR = this.packages.get(str2);
                if (packageR != null) {
                    return this.providerResolver.queryIntentForPackage(intent, str, packageR.providers, i);
                }
            }
            return this.providerResolver.queryIntent(intent, str, i);
        }
    }

    public List<ReceiverInfo> getReceivers(String str, int i) {
        synchronized (this.packages) {
            PluginPackageParser.Package packageR = this.packages.get(str);
            if (packageR != null) {
                List list = packageR.receivers;
                if (list != null && list.size() > 0) {
                    ArrayList arrayList = new ArrayList();
                    Iterator it2 = list.iterator();
                    while (it2.hasNext()) {
                        PluginPackageParser.Activity activity = (PluginPackageParser.Activity) it2.next();
                        ArrayList arrayList2 = new ArrayList();
                        // Each filter is copied, so callers cannot change the filters the resolver
                        // matches against. A missing package, or one with no receivers, gives the
                        // shared immutable empty list.
                        Iterator<IntentFilter> it3 = activity.intents.iterator();
                        while (it3.hasNext()) {
                            arrayList2.add(new IntentFilter(it3.next()));
                        }
                        arrayList.add(new ReceiverInfo(activity.className, arrayList2));
                    }
                    return arrayList;
                }
            }
            return Collections.EMPTY_LIST;
        }
    }

    public List<ProviderInfo> getProviders(String str, String str2, int i) {
        synchronized (this.packages) {
            PluginPackageParser.Package packageR = this.packages.get(str);
            if (packageR != null) {
                List list = packageR.providers;
                if (list != null && list.size() > 0) {
                    ArrayList arrayList = new ArrayList();
                    Iterator it2 = list.iterator();
                    while (it2.hasNext()) {
                        ProviderInfo generateProviderInfo = PluginPackageParser.generateProviderInfo((PluginPackageParser.Provider) it2.next(), i);
                        // An empty `str2` returns providers for every process. Otherwise only
                        // providers whose `processName` equals `str2` are returned.
                        if (generateProviderInfo != null && (TextUtils.isEmpty(str2) || TextUtils.equals(str2, generateProviderInfo.processName))) {
                            arrayList.add(generateProviderInfo);
                        }
                    }
                    return arrayList;
                }
            }
            return Collections.EMPTY_LIST;
        }
    }

    private String readReleaseBuild(ApplicationInfo applicationInfo) {
        try {
            // Gives "empty" when the key is absent. When `metaData` is null the call throws, and
            // the exception's text is returned instead, so this never throws.
            return applicationInfo.metaData.getString("sld_release_build", "empty");
        } catch (Throwable th) {
            return String.valueOf(th);
        }
    }

    private void addPackage(String str, int i, Plugin plugin) {
        // An empty path or a missing file is ignored silently, with no exception to the caller.
        // Parsing uses the flags given by the caller, which is always 0 from `resolve`.
        if (!TextUtils.isEmpty(str) && new File(str).exists()) {
            PluginPackageParser.Package parsePackage = PluginPackageParser.create().parsePackage(new File(str), i);
            if (parsePackage != null) {
                plugin.mReleaseBuild = readReleaseBuild(parsePackage.applicationInfo);
                synchronized (this.packages) {
                    List list = parsePackage.activities;
                    if (list != null && list.size() > 0) {
                        Iterator it2 = list.iterator();
                        while (it2.hasNext()) {
                            PluginPackageParser.Activity activity = (PluginPackageParser.Activity) it2.next();
                            if (activity != null) {
                                this.activityResolver.addActivity(activity, "activity");
                            }
                        }
                    }
                    List list2 = parsePackage.receivers;
                    if (list2 != null && list2.size() > 0) {
                        Iterator it3 = list2.iterator();
                        while (it3.hasNext()) {
                            PluginPackageParser.Activity activity2 = (PluginPackageParser.Activity) it3.next();
                            if (activity2 != null) {
                                this.receiverResolver.addActivity(activity2, "receiver");
                            }
                        }
                    }
                    List list3 = parsePackage.services;
                    if (list3 != null && list3.size() > 0) {
                        Iterator it4 = list3.iterator();
                        while (it4.hasNext()) {
                            PluginPackageParser.Service service = (PluginPackageParser.Service) it4.next();
                            if (service != null) {
                                this.serviceResolver.addService(service);
                            }
                        }
                    }
                    List list4 = parsePackage.providers;
                    if (list4 != null && list4.size() > 0) {
                        Iterator it5 = list4.iterator();
                        while (it5.hasNext()) {
                            PluginPackageParser.Provider provider = (PluginPackageParser.Provider) it5.next();
                            if (provider != null) {
                                this.providerResolver.addProvider(provider);
                            }
                        }
                    }
                    // The map is keyed by the parsed package name, while `removePackage` is called
                    // with `plugin.mPackageName`. Later removal finds the entry only when the two
                    // are equal. This put comes after all components are registered.
                    this.packages.put(parsePackage.packageName, parsePackage);
                }
            }
        }
    }

    private void removePackage(String str) {
        // An empty name and an unknown name are both no-ops.
        if (TextUtils.isEmpty(str)) {
            return;
        }
        synchronized (this.packages) {
            PluginPackageParser.Package packageR = this.packages.get(str);
            if (packageR != null) {
                List list = packageR.activities;
                if (list != null && list.size() > 0) {
                    Iterator it2 = list.iterator();
                    while (it2.hasNext()) {
                        PluginPackageParser.Activity activity = (PluginPackageParser.Activity) it2.next();
                        if (activity != null) {
                            this.activityResolver.removeActivity(activity, "activity");
                        }
                    }
                }
                List list2 = packageR.receivers;
                if (list2 != null && list2.size() > 0) {
                    Iterator it3 = list2.iterator();
                    while (it3.hasNext()) {
                        PluginPackageParser.Activity activity2 = (PluginPackageParser.Activity) it3.next();
                        if (activity2 != null) {
                            this.receiverResolver.removeActivity(activity2, "receiver");
                        }
                    }
                }
                List list3 = packageR.services;
                if (list3 != null && list3.size() > 0) {
                    Iterator it4 = list3.iterator();
                    while (it4.hasNext()) {
                        PluginPackageParser.Service service = (PluginPackageParser.Service) it4.next();
                        if (service != null) {
                            this.serviceResolver.removeService(service);
                        }
                    }
                }
                List list4 = packageR.providers;
                if (list4 != null && list4.size() > 0) {
                    Iterator it5 = list4.iterator();
                    while (it5.hasNext()) {
                        PluginPackageParser.Provider provider = (PluginPackageParser.Provider) it5.next();
                        if (provider != null) {
                            this.providerResolver.removeProvider(provider);
                        }
                    }
                }
                this.packages.remove(str);
            }
        }
    }

    /**
     * Intent resolver for activities. `PluginResolver` also uses this class for receivers, and the
     * string tag given to `addActivity` tells the two apart.
     */
    public static final class ActivityIntentResolver extends IntentResolver<PluginPackageParser.ActivityIntentInfo, ResolveInfo> {
        private int queryFlags;
        final HashMap<ComponentName, PluginPackageParser.Activity> componentActivities = new HashMap<>();
        // Plugin components are also registered under the host package name.
        final HashMap<ComponentName, PluginPackageParser.Activity> pluginComponentActivities = new HashMap<>();

        public List<ResolveInfo> queryIntent(Intent intent, String str, boolean z) {
            // The boolean form records only bit 65536, so results never carry their filter.
            this.queryFlags = z ? 65536 : 0;
            return super.queryIntent(intent, str, z, 0);
        }

        public List<ResolveInfo> queryIntent(Intent intent, String str, int i) {
            this.queryFlags = i;
            return super.queryIntent(intent, str, (i & 65536) != 0, 0);
        }

        /**
         * Searches only the given components. Each component's filters become one array, and
         * components without filters are skipped. A null list gives null rather than an empty
         * list.
         */
        public List<ResolveInfo> queryIntentForPackage(Intent intent, String str, List<PluginPackageParser.Activity> list, int i) {
            if (list == null) {
                return null;
            }
            this.queryFlags = i;
            boolean z = (65536 & i) != 0;
            int size = list.size();
            ArrayList arrayList = new ArrayList(size);
            for (int i2 = 0; i2 < size; i2++) {
                List<PluginPackageParser.ActivityIntentInfo> list2 = list.get(i2).intents;
                if (list2 != null && list2.size() > 0) {
                    PluginPackageParser.ActivityIntentInfo[] activityIntentInfoArr = new PluginPackageParser.ActivityIntentInfo[list2.size()];
                    list2.toArray(activityIntentInfoArr);
                    arrayList.add(activityIntentInfoArr);
                }
            }
            return super.queryIntentFromList(intent, str, z, arrayList, 0);
        }

        public final void addActivity(PluginPackageParser.Activity activity, String str) {
            ComponentName componentName = new ComponentName(activity.info.packageName, activity.info.name);
            this.componentActivities.put(componentName, activity);
            // Plugin-owned activities are also keyed under the host package name, so a
            // `ComponentName` that names the host still finds them in `getActivityInfo`.
            if (PluginManager.getInstance().isPluginPackage(activity.owner.packageName)) {
                this.pluginComponentActivities.put(new ComponentName(Mira.getAppContext().getPackageName(), activity.info.name), activity);
            }
            List<PluginPackageParser.ActivityIntentInfo> list = activity.intents;
            if (list == null) {
                return;
            }
            int size = list.size();
            for (int i = 0; i < size; i++) {
                PluginPackageParser.ActivityIntentInfo activityIntentInfo = list.get(i);
                // Activities may not claim a positive filter priority.
                if (activityIntentInfo.getPriority() > 0 && "activity".equals(str)) {
                    activityIntentInfo.setPriority(0);
                }
                addFilter(activityIntentInfo);
            }
        }

        public final void removeActivity(PluginPackageParser.Activity activity, String str) {
            this.componentActivities.remove(new ComponentName(activity.info.packageName, activity.info.name));
            // This must mirror `addActivity`. If `isPluginPackage` answers differently now than it
            // did when the activity was added, the host-name alias stays in
            // `pluginComponentActivities`.
            if (PluginManager.getInstance().isPluginPackage(activity.owner.packageName)) {
                this.pluginComponentActivities.remove(new ComponentName(Mira.getAppContext().getPackageName(), activity.info.name));
            }
            List<PluginPackageParser.ActivityIntentInfo> list = activity.intents;
            if (list == null) {
                return;
            }
            int size = list.size();
            for (int i = 0; i < size; i++) {
                removeFilter(list.get(i));
            }
        }

        @Override
        protected boolean isPackageForFilter(String str, PluginPackageParser.ActivityIntentInfo activityIntentInfo) {
            // A filter belongs to a package when the package name of the activity that owns it
            // equals `str`.
            return TextUtils.equals(str, activityIntentInfo.activity.info.packageName);
        }

        @Override
        protected boolean allowFilterResult(PluginPackageParser.ActivityIntentInfo activityIntentInfo, List<ResolveInfo> list) {
            // Rejects a filter whose component is already in the result list. An activity with
            // several matching filters therefore yields one entry, and the first match found wins.
            for (int size = list.size() - 1; size >= 0; size--) {
                ActivityInfo activityInfo = list.get(size).activityInfo;
                if (activityInfo.name == activityIntentInfo.activity.info.name && activityInfo.packageName == activityIntentInfo.activity.info.packageName) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected PluginPackageParser.ActivityIntentInfo[] newArray2(int i) {
            return new PluginPackageParser.ActivityIntentInfo[i];
        }

        @Override
        protected ResolveInfo newResult(PluginPackageParser.ActivityIntentInfo activityIntentInfo, int i, int i2) {
            // Info is generated with flags 0 whatever the caller asked for. A component whose info
            // cannot be generated is dropped from the results.
            ActivityInfo generateActivityInfo = PluginPackageParser.generateActivityInfo(activityIntentInfo.activity, 0);
            if (generateActivityInfo == null) {
                return null;
            }
            ResolveInfo resolveInfo = new ResolveInfo();
            resolveInfo.activityInfo = generateActivityInfo;
            // `newResult` has no flags parameter, so it reads the flags that the query overloads
            // stored just before calling super. Any new entry point must set `queryFlags` first.
            // When bit 64 is set, the matching filter is attached to the result.
            if ((this.queryFlags & 64) != 0) {
                resolveInfo.filter = activityIntentInfo;
            }
            // `isDefault` is only computed when bit 65536 is in `queryFlags`. Otherwise it stays
            // false for every result, so the comparator's `isDefault` step never separates them.
            resolveInfo.isDefault = (65536 & this.queryFlags) != 0 ? activityIntentInfo.hasCategory("android.intent.category.DEFAULT") : false;
            resolveInfo.resolvePackageName = generateActivityInfo.packageName;
            resolveInfo.labelRes = generateActivityInfo.labelRes;
            resolveInfo.icon = generateActivityInfo.icon;
            // `preferredOrder` is always 0 here, so among these results the comparator's
            // `preferredOrder` step never decides. Ordering comes from priority, then `isDefault`,
            // then `match`.
            resolveInfo.specificIndex = 1;
            resolveInfo.preferredOrder = 0;
            resolveInfo.priority = activityIntentInfo.getPriority();
            resolveInfo.match = i;
            return resolveInfo;
        }

        @Override
        protected void sortResults(List<ResolveInfo> list) {
            Collections.sort(list, PluginResolver.RESOLVE_COMPARATOR);
        }
    }

    /**
     * Intent resolver for services. It keeps the same host-name aliases and flag handling as the
     * activity resolver, without the priority clamp.
     */
    public static final class ServiceIntentResolver extends IntentResolver<PluginPackageParser.ServiceIntentInfo, ResolveInfo> {
        private int queryFlags;
        final HashMap<ComponentName, PluginPackageParser.Service> componentServices = new HashMap<>();
        // Plugin components are also registered under the host package name.
        final HashMap<ComponentName, PluginPackageParser.Service> pluginComponentServices = new HashMap<>();

        public List<ResolveInfo> queryIntent(Intent intent, String str, boolean z) {
            this.queryFlags = z ? 65536 : 0;
            return super.queryIntent(intent, str, z, 0);
        }

        public List<ResolveInfo> queryIntent(Intent intent, String str, int i) {
            this.queryFlags = i;
            return super.queryIntent(intent, str, (i & 65536) != 0, 0);
        }

        public List<ResolveInfo> queryIntentForPackage(Intent intent, String str, List<PluginPackageParser.Service> list, int i) {
            if (list == null) {
                return null;
            }
            this.queryFlags = i;
            boolean z = (65536 & i) != 0;
            int size = list.size();
            ArrayList arrayList = new ArrayList(size);
            for (int i2 = 0; i2 < size; i2++) {
                List<PluginPackageParser.ServiceIntentInfo> list2 = list.get(i2).intents;
                if (list2 != null && list2.size() > 0) {
                    PluginPackageParser.ServiceIntentInfo[] serviceIntentInfoArr = new PluginPackageParser.ServiceIntentInfo[list2.size()];
                    list2.toArray(serviceIntentInfoArr);
                    arrayList.add(serviceIntentInfoArr);
                }
            }
            return super.queryIntentFromList(intent, str, z, arrayList, 0);
        }

        public final void addService(PluginPackageParser.Service service) {
            ComponentName componentName = new ComponentName(service.info.packageName, service.info.name);
            this.componentServices.put(componentName, service);
            // Plugin-owned services are also keyed under the host package name. `removeService`
            // must undo this under the same `isPluginPackage` answer.
            if (PluginManager.getInstance().isPluginPackage(service.owner.packageName)) {
                this.pluginComponentServices.put(new ComponentName(Mira.getAppContext().getPackageName(), service.info.name), service);
            }
            List<PluginPackageParser.ServiceIntentInfo> list = service.intents;
            if (list == null) {
                return;
            }
            int size = list.size();
            for (int i = 0; i < size; i++) {
                addFilter(list.get(i));
            }
        }

        public final void removeService(PluginPackageParser.Service service) {
            this.componentServices.remove(new ComponentName(service.info.packageName, service.info.name));
            if (PluginManager.getInstance().isPluginPackage(service.owner.packageName)) {
                this.pluginComponentServices.remove(new ComponentName(Mira.getAppContext().getPackageName(), service.info.name));
            }
            List<PluginPackageParser.ServiceIntentInfo> list = service.intents;
            if (list == null) {
                return;
            }
            int size = list.size();
            for (int i = 0; i < size; i++) {
                removeFilter(list.get(i));
            }
        }

        @Override
        protected boolean isPackageForFilter(String str, PluginPackageParser.ServiceIntentInfo serviceIntentInfo) {
            return TextUtils.equals(str, serviceIntentInfo.service.info.packageName);
        }

        @Override
        protected boolean allowFilterResult(PluginPackageParser.ServiceIntentInfo serviceIntentInfo, List<ResolveInfo> list) {
            // A service already in the results is rejected, so a service with several matching
            // filters is listed once.
            for (int size = list.size() - 1; size >= 0; size--) {
                ServiceInfo serviceInfo = list.get(size).serviceInfo;
                if (serviceInfo.name == serviceIntentInfo.service.info.name && serviceInfo.packageName == serviceIntentInfo.service.info.packageName) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected PluginPackageParser.ServiceIntentInfo[] newArray2(int i) {
            return new PluginPackageParser.ServiceIntentInfo[i];
        }

        @Override
        protected ResolveInfo newResult(PluginPackageParser.ServiceIntentInfo serviceIntentInfo, int i, int i2) {
            // Info is generated with flags 0. A service whose info cannot be generated is left
            // out.
            ServiceInfo generateServiceInfo = PluginPackageParser.generateServiceInfo(serviceIntentInfo.service, 0);
            if (generateServiceInfo == null) {
                return null;
            }
            ResolveInfo resolveInfo = new ResolveInfo();
            resolveInfo.serviceInfo = generateServiceInfo;
            // Reads the flags stored by the query overload that led here. When bit 64 is set, the
            // matching filter is attached.
            if ((this.queryFlags & 64) != 0) {
                resolveInfo.filter = serviceIntentInfo;
            }
            resolveInfo.isDefault = (65536 & this.queryFlags) != 0 ? serviceIntentInfo.hasCategory("android.intent.category.DEFAULT") : false;
            resolveInfo.resolvePackageName = generateServiceInfo.packageName;
            resolveInfo.labelRes = generateServiceInfo.labelRes;
            resolveInfo.icon = generateServiceInfo.icon;
            resolveInfo.specificIndex = 1;
            resolveInfo.preferredOrder = 0;
            resolveInfo.priority = serviceIntentInfo.getPriority();
            resolveInfo.match = i;
            return resolveInfo;
        }

        @Override
        protected void sortResults(List<ResolveInfo> list) {
            Collections.sort(list, PluginResolver.RESOLVE_COMPARATOR);
        }
    }

    /**
     * Intent resolver for content providers. It follows the same aliasing and flag rules as the
     * service resolver.
     */
    public static final class ProviderIntentResolver extends IntentResolver<PluginPackageParser.ProviderIntentInfo, ResolveInfo> {
        private int queryFlags;
        final HashMap<ComponentName, PluginPackageParser.Provider> componentProviders = new HashMap<>();
        // Plugin components are also registered under the host package name.
        final HashMap<ComponentName, PluginPackageParser.Provider> pluginComponentProviders = new HashMap<>();

        public List<ResolveInfo> queryIntent(Intent intent, String str, boolean z) {
            this.queryFlags = z ? 65536 : 0;
            return super.queryIntent(intent, str, z, 0);
        }

        public List<ResolveInfo> queryIntent(Intent intent, String str, int i) {
            this.queryFlags = i;
            return super.queryIntent(intent, str, (i & 65536) != 0, 0);
        }

        public List<ResolveInfo> queryIntentForPackage(Intent intent, String str, List<PluginPackageParser.Provider> list, int i) {
            if (list == null) {
                return null;
            }
            this.queryFlags = i;
            boolean z = (65536 & i) != 0;
            int size = list.size();
            ArrayList arrayList = new ArrayList(size);
            for (int i2 = 0; i2 < size; i2++) {
                List<PluginPackageParser.ProviderIntentInfo> list2 = list.get(i2).intents;
                if (list2 != null && list2.size() > 0) {
                    PluginPackageParser.ProviderIntentInfo[] providerIntentInfoArr = new PluginPackageParser.ProviderIntentInfo[list2.size()];
                    list2.toArray(providerIntentInfoArr);
                    arrayList.add(providerIntentInfoArr);
                }
            }
            return super.queryIntentFromList(intent, str, z, arrayList, 0);
        }

        public final void addProvider(PluginPackageParser.Provider provider) {
            ComponentName componentName = new ComponentName(provider.info.packageName, provider.info.name);
            this.componentProviders.put(componentName, provider);
            // Plugin-owned providers are also keyed under the host package name. `removeProvider`
            // must undo this under the same `isPluginPackage` answer.
            if (PluginManager.getInstance().isPluginPackage(provider.owner.packageName)) {
                this.pluginComponentProviders.put(new ComponentName(Mira.getAppContext().getPackageName(), provider.info.name), provider);
            }
            List<PluginPackageParser.ProviderIntentInfo> list = provider.intents;
            if (list == null) {
                return;
            }
            int size = list.size();
            for (int i = 0; i < size; i++) {
                addFilter(list.get(i));
            }
        }

        public final void removeProvider(PluginPackageParser.Provider provider) {
            ComponentName componentName = new ComponentName(provider.info.packageName, provider.info.name);
            this.componentProviders.remove(componentName);
            if (PluginManager.getInstance().isPluginPackage(provider.owner.packageName)) {
                this.pluginComponentProviders.remove(new ComponentName(Mira.getAppContext().getPackageName(), provider.info.name));
            }
            List<PluginPackageParser.ProviderIntentInfo> list = provider.intents;
            if (list == null) {
                return;
            }
            int size = list.size();
            for (int i = 0; i < size; i++) {
                removeFilter(list.get(i));
            }
        }

        @Override
        protected boolean isPackageForFilter(String str, PluginPackageParser.ProviderIntentInfo providerIntentInfo) {
            return TextUtils.equals(str, providerIntentInfo.provider.info.packageName);
        }

        @Override
        protected boolean allowFilterResult(PluginPackageParser.ProviderIntentInfo providerIntentInfo, List<ResolveInfo> list) {
            // A provider already in the results is rejected, so it is listed once even when
            // several of its filters match.
            for (int size = list.size() - 1; size >= 0; size--) {
                ProviderInfo providerInfo = list.get(size).providerInfo;
                if (providerInfo.name == providerIntentInfo.provider.info.name && providerInfo.packageName == providerIntentInfo.provider.info.packageName) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected PluginPackageParser.ProviderIntentInfo[] newArray2(int i) {
            return new PluginPackageParser.ProviderIntentInfo[i];
        }

        @Override
        protected ResolveInfo newResult(PluginPackageParser.ProviderIntentInfo providerIntentInfo, int i, int i2) {
            // Info is generated with flags 0. A null result drops this provider from the list.
            ProviderInfo generateProviderInfo = PluginPackageParser.generateProviderInfo(providerIntentInfo.provider, 0);
            if (generateProviderInfo == null) {
                return null;
            }
            ResolveInfo resolveInfo = new ResolveInfo();
            resolveInfo.providerInfo = generateProviderInfo;
            if ((this.queryFlags & 64) != 0) {
                resolveInfo.filter = providerIntentInfo;
            }
            resolveInfo.isDefault = (65536 & this.queryFlags) != 0 ? providerIntentInfo.hasCategory("android.intent.category.DEFAULT") : false;
            resolveInfo.resolvePackageName = generateProviderInfo.packageName;
            resolveInfo.labelRes = generateProviderInfo.labelRes;
            resolveInfo.icon = generateProviderInfo.icon;
            resolveInfo.specificIndex = 1;
            resolveInfo.preferredOrder = 0;
            resolveInfo.priority = providerIntentInfo.getPriority();
            resolveInfo.match = i;
            return resolveInfo;
        }

        @Override
        protected void sortResults(List<ResolveInfo> list) {
            Collections.sort(list, PluginResolver.RESOLVE_COMPARATOR);
        }
    }
}
