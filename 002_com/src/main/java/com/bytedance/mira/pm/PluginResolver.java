/*
 * Keeps an in-memory index of parsed plugin APKs and answers package-manager style queries against
 * it: package, application and component info lookups, and intent resolution for activities,
 * services, receivers and providers. `resolve` reparses a plugin's source file through
 * `removePackage` then `addPackage`, which register every component with one of four intent
 * resolvers; `remove` undoes that. Every read and write synchronizes on the `packages` map, which
 * also guards the resolvers' component maps and filters, so a package and its components appear
 * and disappear together. The nested resolvers turn matching filters into `ResolveInfo` results
 * ordered by `RESOLVE_COMPARATOR`. Each query stores its flags on the resolver before matching
 * because `newResult` reads them later.
 */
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
 * Process-wide index reached through getInstance; all state lives in instance fields, so the
 * single instance holds every loaded plugin.
 */
public class PluginResolver {
    private static final String TAG = "mira/ppm";

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no locking
     * of its own.
     */
    private static PluginResolver instance = new PluginResolver();

    // Orders results by descending priority, preferred order, default flag and match quality.
    static final Comparator<ResolveInfo> RESOLVE_COMPARATOR = new Comparator<ResolveInfo>() {
        @Override
        public int compare(ResolveInfo left, ResolveInfo right) {
            int leftPriority = left.priority;
            int rightPriority = right.priority;
            // Higher values sort first: left priority 5 against right priority 0 returns -1,
            // placing left ahead. addActivity clamps positive activity filter priorities to 0, so
            // activity results differ here only through negative priorities, while receiver,
            // service and provider filters keep theirs.
            if (leftPriority != rightPriority) {
                return leftPriority > rightPriority ? -1 : 1;
            }
            // newResult in every resolver sets preferredOrder to 0, so for results built there
            // this step never decides and the comparison falls through to isDefault.
            int leftOrder = left.preferredOrder;
            int rightOrder = right.preferredOrder;
            if (leftOrder != rightOrder) {
                return leftOrder > rightOrder ? -1 : 1;
            } else if (left.isDefault != right.isDefault) {
                return left.isDefault ? -1 : 1;
            } else {
                int leftMatch = left.match;
                int rightMatch = right.match;
                if (leftMatch != rightMatch) {
                    return leftMatch > rightMatch ? -1 : 1;
                }
                // Returning 0 keeps equal results in their existing relative order, since
                // Collections.sort is a stable sort.
                return 0;
            }
        }
    };

    /**
     * Parsed packages keyed by package name. The map is also the monitor for every method here and
     * for the resolvers' maps, which are only touched while this lock is held.
     */
    private final HashMap<String, PluginPackageParser.Package> packages = new HashMap<>();
    private final ActivityIntentResolver activityResolver = new ActivityIntentResolver();
    private final ServiceIntentResolver serviceResolver = new ServiceIntentResolver();
    /**
     * Receivers reuse the activity resolver type but are registered with type "receiver", so their
     * filter priorities are kept as declared rather than clamped.
     */
    private final ActivityIntentResolver receiverResolver = new ActivityIntentResolver();
    private final ProviderIntentResolver providerResolver = new ProviderIntentResolver();

    public static PluginResolver getInstance() {
        return instance;
    }

    /**
     * A true result only means nothing threw: if the source file does not exist or parsing returns
     * null, addPackage does nothing and the package stays unregistered.
     */
    public boolean resolve(Plugin plugin) {
        try {
            // Removing first makes a repeated resolve of the same package replace its components
            // instead of registering a second copy of every filter.
            removePackage(plugin.mPackageName);
            addPackage(PluginDirHelper.getSourceFile(plugin.mPackageName, plugin.mVersionCode), 0, plugin);
            return true;
        } catch (Exception e) {
            // Called again on failure so no entry for this package name is left in the map after
            // an exception.
            removePackage(plugin.mPackageName);
            PluginLogger.error(TAG, "PluginResolver resolve plugin apk failed: " + plugin.mPackageName, e);
            return false;
        }
    }

    /**
     * Public entry for unregistering a plugin; removePackage ignores an empty name or one that is
     * not loaded.
     */
    public void remove(String packageName) {
        removePackage(packageName);
    }

    /**
     * Builds the PackageInfo through PluginPackageParser.generatePackageInfo with the caller's
     * flags while the lock is held; a name that is not loaded gives null.
     */
    public PackageInfo getPackageInfo(String packageName, int flags) {
        synchronized (this.packages) {
            PluginPackageParser.Package pkg = this.packages.get(packageName);
            if (pkg != null) {
                return PluginPackageParser.generatePackageInfo(pkg, flags);
            }
            return null;
        }
    }

    /**
     * A loaded package gives its own generated info; an unknown name gives null unless bit 128 is
     * set in flags, as handled below.
     */
    public ApplicationInfo getApplicationInfo(String packageName, int flags) {
        ApplicationInfo result;
        synchronized (this.packages) {
            PluginPackageParser.Package pkg = this.packages.get(packageName);
            MiraLogger.e(TAG, "PluginResolver " + packageName + " " + pkg);
            if (pkg == null) {
                // With bit 128 set, an unknown name does not give null. It gives a copy of the
                // host application's info. Metadata from every loaded package is merged in only
                // when `PluginManager` treats `packageName` as a plugin package. When several packages
                // share a key, the one visited last wins.
                if ((flags & 128) != 0) {
                    ApplicationInfo applicationInfo = new ApplicationInfo(Mira.getAppContext().getApplicationInfo());
                    // A missing Bundle is replaced by an empty one and an existing one is wrapped
                    // in a new Bundle, so putAll below writes into a Bundle this method created
                    // rather than the one read from the host info.
                    if (applicationInfo.metaData == null) {
                        applicationInfo.metaData = new Bundle();
                    } else {
                        applicationInfo.metaData = new Bundle(applicationInfo.metaData);
                    }
                    for (PluginPackageParser.Package loadedPackage : this.packages.values()) {
                        if (PluginManager.getInstance().isPluginPackage(packageName) && loadedPackage.mAppMetaData != null && !loadedPackage.mAppMetaData.isEmpty()) {
                            applicationInfo.metaData.putAll(loadedPackage.mAppMetaData);
                        }
                    }
                    return applicationInfo;
                }
                return null;
            }
            // Generated while the lock is held so the package cannot be removed during the build;
            // the value is returned after the lock is released.
            result = PluginPackageParser.generateApplicationInfo(pkg, flags);
        }
        return result;
    }

    /**
     * Looks up the real component name first, then the alias registered under the host package
     * name, so a plugin activity is found by either name. Null when neither map has it.
     */
    public ActivityInfo getActivityInfo(ComponentName componentName, int flags) {
        synchronized (this.packages) {
            PluginPackageParser.Activity activity = this.activityResolver.componentActivities.get(componentName);
            if (activity == null) {
                activity = this.activityResolver.pluginComponentActivities.get(componentName);
            }
            if (activity != null) {
                return PluginPackageParser.generateActivityInfo(activity, flags);
            }
            return null;
        }
    }

    /**
     * Same two-step lookup as getActivityInfo, against the service resolver's real-name and
     * host-alias maps.
     */
    public ServiceInfo getServiceInfo(ComponentName componentName, int flags) {
        synchronized (this.packages) {
            PluginPackageParser.Service service = this.serviceResolver.componentServices.get(componentName);
            if (service == null) {
                service = this.serviceResolver.pluginComponentServices.get(componentName);
            }
            if (service != null) {
                return PluginPackageParser.generateServiceInfo(service, flags);
            }
            return null;
        }
    }

    /**
     * Receivers live in receiverResolver, which has the same two maps as the activity resolver, so
     * the lookup order is identical to getActivityInfo.
     */
    public ActivityInfo getReceiverInfo(ComponentName componentName, int flags) {
        synchronized (this.packages) {
            PluginPackageParser.Activity activity = this.receiverResolver.componentActivities.get(componentName);
            if (activity == null) {
                activity = this.receiverResolver.pluginComponentActivities.get(componentName);
            }
            if (activity != null) {
                return PluginPackageParser.generateActivityInfo(activity, flags);
            }
            return null;
        }
    }

    /**
     * Same two-step lookup against the provider resolver; the provider is converted with the
     * caller's flags.
     */
    public ProviderInfo getProviderInfo(ComponentName componentName, int flags) {
        synchronized (this.packages) {
            PluginPackageParser.Provider provider = this.providerResolver.componentProviders.get(componentName);
            if (provider == null) {
                provider = this.providerResolver.pluginComponentProviders.get(componentName);
            }
            if (provider != null) {
                return PluginPackageParser.generateProviderInfo(provider, flags);
            }
            return null;
        }
    }

    /**
     * Takes index 0 of queryIntentActivities. With an explicit component that is the only possible
     * entry; otherwise it is the head of the resolver's list. Null when the list is empty or null.
     */
    public ResolveInfo resolveIntent(Intent intent, String resolvedType, int flags) {
        List<ResolveInfo> results = queryIntentActivities(intent, resolvedType, flags);
        if (results != null && results.size() > 0) {
            return results.get(0);
        }
        return null;
    }

    /**
     * Same as resolveIntent but over queryIntentServices, so an explicit component or selector
     * component decides the single result.
     */
    public ResolveInfo resolveService(Intent intent, String resolvedType, int flags) {
        List<ResolveInfo> results = queryIntentServices(intent, resolvedType, flags);
        if (results != null && results.size() > 0) {
            return results.get(0);
        }
        return null;
    }

    /**
     * Checks every provider of every loaded package and returns the first whose authority equals
     * `authority`. The `HashMap` iteration order decides which one wins when two packages declare the
     * same authority.
     */
    public ProviderInfo resolveContentProvider(String authority, int flags) {
        synchronized (this.packages) {
            for (PluginPackageParser.Package pkg : this.packages.values()) {
                List providers = pkg.providers;
                if (providers != null && providers.size() > 0) {
                    Iterator it = providers.iterator();
                    while (it.hasNext()) {
                        // Each provider is converted with the caller's flags before its authority
                        // is compared; a null conversion is skipped and the scan continues.
                        ProviderInfo providerInfo = PluginPackageParser.generateProviderInfo((PluginPackageParser.Provider) it.next(), flags);
                        if (providerInfo != null && TextUtils.equals(authority, providerInfo.authority)) {
                            return providerInfo;
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Three paths: an explicit component gives a list of zero or one entries and never null; a
     * package name that is loaded restricts matching to that package's activity filters; anything
     * else, including a package name that is not loaded, matches against every registered activity
     * filter.
     */
    public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags) {
        ComponentName component = intent.getComponent();
        // With no component, a selector intent (when present and OSUtil.isAndroidI_MR1Higher()
        // holds) replaces the intent for the rest of the method, so the selector's component and
        // package drive the lookup instead of the outer intent's.
        if (component == null && OSUtil.isAndroidI_MR1Higher() && intent.getSelector() != null) {
            intent = intent.getSelector();
            component = intent.getComponent();
        }
        if (component != null) {
            // Only activityInfo is filled, so priority, match and isDefault stay at their
            // defaults; getActivityInfo checks both the real name and the host-alias name.
            ArrayList results = new ArrayList(1);
            ActivityInfo activityInfo = getActivityInfo(component, flags);
            if (activityInfo != null) {
                ResolveInfo resolveInfo = new ResolveInfo();
                resolveInfo.activityInfo = activityInfo;
                results.add(resolveInfo);
            }
            return results;
        }
        synchronized (this.packages) {
            String packageName = intent.getPackage();
            if (!TextUtils.isEmpty(packageName)) {
                PluginPackageParser.Package pkg = this.packages.get(packageName);
                if (pkg != null) {
                    // Can return null when the package's activity list is null, because
                    // queryIntentForPackage returns null for a null list.
                    return this.activityResolver.queryIntentForPackage(intent, resolvedType, pkg.activities, flags);
                }
            }
            return this.activityResolver.queryIntent(intent, resolvedType, flags);
        }
    }

    /**
     * Same three-path flow as queryIntentActivities, using the service resolver and the package's
     * service list; the component path fills serviceInfo.
     */
    public List<ResolveInfo> queryIntentServices(Intent intent, String resolvedType, int flags) {
        ComponentName component = intent.getComponent();
        if (component == null && OSUtil.isAndroidI_MR1Higher() && intent.getSelector() != null) {
            intent = intent.getSelector();
            component = intent.getComponent();
        }
        if (component != null) {
            ArrayList results = new ArrayList(1);
            ServiceInfo serviceInfo = getServiceInfo(component, flags);
            if (serviceInfo != null) {
                ResolveInfo resolveInfo = new ResolveInfo();
                resolveInfo.serviceInfo = serviceInfo;
                results.add(resolveInfo);
            }
            return results;
        }
        synchronized (this.packages) {
            String packageName = intent.getPackage();
            if (!TextUtils.isEmpty(packageName)) {
                PluginPackageParser.Package pkg = this.packages.get(packageName);
                if (pkg != null) {
                    return this.serviceResolver.queryIntentForPackage(intent, resolvedType, pkg.services, flags);
                }
            }
            return this.serviceResolver.queryIntent(intent, resolvedType, flags);
        }
    }

    /**
     * Same three-path flow as queryIntentActivities, but over receiverResolver and pkg.receivers,
     * so receiver filters keep their declared priorities.
     */
    public List<ResolveInfo> queryIntentReceivers(Intent intent, String resolvedType, int flags) {
        ComponentName component = intent.getComponent();
        if (component == null && OSUtil.isAndroidI_MR1Higher() && intent.getSelector() != null) {
            intent = intent.getSelector();
            component = intent.getComponent();
        }
        if (component != null) {
            ArrayList results = new ArrayList(1);
            ActivityInfo receiverInfo = getReceiverInfo(component, flags);
            if (receiverInfo != null) {
                ResolveInfo resolveInfo = new ResolveInfo();
                resolveInfo.activityInfo = receiverInfo;
                results.add(resolveInfo);
            }
            return results;
        }
        synchronized (this.packages) {
            String packageName = intent.getPackage();
            if (!TextUtils.isEmpty(packageName)) {
                PluginPackageParser.Package pkg = this.packages.get(packageName);
                if (pkg != null) {
                    return this.receiverResolver.queryIntentForPackage(intent, resolvedType, pkg.receivers, flags);
                }
            }
            return this.receiverResolver.queryIntent(intent, resolvedType, flags);
        }
    }

    /**
     * Unlike the other query methods, no selector is consulted: without a component, the intent's
     * own package and filters decide the result.
     */
    public List<ResolveInfo> queryIntentProviders(Intent intent, String resolvedType, int flags) {
        ComponentName component = intent.getComponent();
        if (component != null) {
            ArrayList results = new ArrayList(1);
            ProviderInfo providerInfo = getProviderInfo(component, flags);
            if (providerInfo != null) {
                ResolveInfo resolveInfo = new ResolveInfo();
                resolveInfo.providerInfo = providerInfo;
                results.add(resolveInfo);
            }
            return results;
        }
        synchronized (this.packages) {
            String packageName = intent.getPackage();
            if (!TextUtils.isEmpty(packageName)) {
                PluginPackageParser.Package pkg = this.packages.get(packageName);
                if (pkg != null) {
                    return this.providerResolver.queryIntentForPackage(intent, resolvedType, pkg.providers, flags);
                }
            }
            return this.providerResolver.queryIntent(intent, resolvedType, flags);
        }
    }

    /**
     * Describes each receiver of a loaded package by class name and filters. An unknown package or
     * one without receivers gives the shared immutable empty list, so callers must not add to the
     * result in that case.
     */
    public List<ReceiverInfo> getReceivers(String packageName, int flags) {
        synchronized (this.packages) {
            PluginPackageParser.Package pkg = this.packages.get(packageName);
            if (pkg != null) {
                List receivers = pkg.receivers;
                if (receivers != null && receivers.size() > 0) {
                    ArrayList results = new ArrayList();
                    Iterator it = receivers.iterator();
                    while (it.hasNext()) {
                        PluginPackageParser.Activity activity = (PluginPackageParser.Activity) it.next();
                        ArrayList filters = new ArrayList();
                        Iterator<IntentFilter> filterIt = activity.intents.iterator();
                        while (filterIt.hasNext()) {
                            // The IntentFilter copy constructor makes new filter objects, so a
                            // caller changing the returned filters does not alter those registered
                            // with receiverResolver.
                            filters.add(new IntentFilter(filterIt.next()));
                        }
                        results.add(new ReceiverInfo(activity.className, filters));
                    }
                    return results;
                }
            }
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Converts each provider of a loaded package with the caller's flags and keeps those matching
     * process. Unknown packages or packages without providers give the shared immutable empty
     * list; a package whose providers all belong to other processes gives a new empty list.
     */
    public List<ProviderInfo> getProviders(String packageName, String process, int flags) {
        synchronized (this.packages) {
            PluginPackageParser.Package pkg = this.packages.get(packageName);
            if (pkg != null) {
                List providers = pkg.providers;
                if (providers != null && providers.size() > 0) {
                    ArrayList results = new ArrayList();
                    Iterator it = providers.iterator();
                    while (it.hasNext()) {
                        ProviderInfo providerInfo = PluginPackageParser.generateProviderInfo((PluginPackageParser.Provider) it.next(), flags);
                        // An empty `process` returns providers for every process. Otherwise only
                        // providers whose `processName` equals `process` are returned.
                        if (providerInfo != null && (TextUtils.isEmpty(process) || TextUtils.equals(process, providerInfo.processName))) {
                            results.add(providerInfo);
                        }
                    }
                    return results;
                }
            }
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Reads the "sld_release_build" metadata string, using "empty" when the key is absent. If
     * metaData is null or the read throws, the Throwable's string form is returned instead, so the
     * caller always receives a string.
     */
    private String readReleaseBuild(ApplicationInfo applicationInfo) {
        try {
            return applicationInfo.metaData.getString("sld_release_build", "empty");
        } catch (Throwable th) {
            return String.valueOf(th);
        }
    }

    /**
     * Does nothing for an empty path, a file that does not exist or a null parse result. Parsing
     * and the release-build read run outside the lock; only the registration of components and the
     * package runs inside it.
     */
    private void addPackage(String apkPath, int flags, Plugin plugin) {
        if (!TextUtils.isEmpty(apkPath) && new File(apkPath).exists()) {
            // Exceptions from parsing are not caught here; they propagate to resolve, which logs
            // them and returns false.
            PluginPackageParser.Package pkg = PluginPackageParser.create().parsePackage(new File(apkPath), flags);
            if (pkg != null) {
                plugin.mReleaseBuild = readReleaseBuild(pkg.applicationInfo);
                synchronized (this.packages) {
                    // Null entries in each component list are skipped; every other activity,
                    // receiver, service and provider is added to its resolver together with its
                    // filters.
                    List activities = pkg.activities;
                    if (activities != null && activities.size() > 0) {
                        Iterator it = activities.iterator();
                        while (it.hasNext()) {
                            PluginPackageParser.Activity activity = (PluginPackageParser.Activity) it.next();
                            if (activity != null) {
                                this.activityResolver.addActivity(activity, "activity");
                            }
                        }
                    }
                    List receivers = pkg.receivers;
                    if (receivers != null && receivers.size() > 0) {
                        Iterator it = receivers.iterator();
                        while (it.hasNext()) {
                            PluginPackageParser.Activity receiver = (PluginPackageParser.Activity) it.next();
                            if (receiver != null) {
                                this.receiverResolver.addActivity(receiver, "receiver");
                            }
                        }
                    }
                    List services = pkg.services;
                    if (services != null && services.size() > 0) {
                        Iterator it = services.iterator();
                        while (it.hasNext()) {
                            PluginPackageParser.Service service = (PluginPackageParser.Service) it.next();
                            if (service != null) {
                                this.serviceResolver.addService(service);
                            }
                        }
                    }
                    List providers = pkg.providers;
                    if (providers != null && providers.size() > 0) {
                        Iterator it = providers.iterator();
                        while (it.hasNext()) {
                            PluginPackageParser.Provider provider = (PluginPackageParser.Provider) it.next();
                            if (provider != null) {
                                this.providerResolver.addProvider(provider);
                            }
                        }
                    }
                    // Stored last under the parsed package name, inside the same lock as the
                    // component registration, so a reader never sees the package before its
                    // components. removePackage looks packages up by this key.
                    this.packages.put(pkg.packageName, pkg);
                }
            }
        }
    }

    /**
     * Uses the stored Package's own component lists, so it unregisters the same objects addPackage
     * registered for that entry. Names that are not loaded are ignored.
     */
    private void removePackage(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        synchronized (this.packages) {
            PluginPackageParser.Package pkg = this.packages.get(packageName);
            if (pkg != null) {
                List activities = pkg.activities;
                if (activities != null && activities.size() > 0) {
                    Iterator it = activities.iterator();
                    while (it.hasNext()) {
                        PluginPackageParser.Activity activity = (PluginPackageParser.Activity) it.next();
                        if (activity != null) {
                            this.activityResolver.removeActivity(activity, "activity");
                        }
                    }
                }
                List receivers = pkg.receivers;
                if (receivers != null && receivers.size() > 0) {
                    Iterator it = receivers.iterator();
                    while (it.hasNext()) {
                        PluginPackageParser.Activity receiver = (PluginPackageParser.Activity) it.next();
                        if (receiver != null) {
                            this.receiverResolver.removeActivity(receiver, "receiver");
                        }
                    }
                }
                List services = pkg.services;
                if (services != null && services.size() > 0) {
                    Iterator it = services.iterator();
                    while (it.hasNext()) {
                        PluginPackageParser.Service service = (PluginPackageParser.Service) it.next();
                        if (service != null) {
                            this.serviceResolver.removeService(service);
                        }
                    }
                }
                List providers = pkg.providers;
                if (providers != null && providers.size() > 0) {
                    Iterator it = providers.iterator();
                    while (it.hasNext()) {
                        PluginPackageParser.Provider provider = (PluginPackageParser.Provider) it.next();
                        if (provider != null) {
                            this.providerResolver.removeProvider(provider);
                        }
                    }
                }
                // Dropped from the map only after its components, all under one lock, so no lookup
                // sees the package half-removed.
                this.packages.remove(packageName);
            }
        }
    }

    /**
     * Matches intents against activity or receiver filters. Two component maps serve direct
     * lookups, the IntentResolver base matches filters, and queryFlags carries the current query's
     * flags into newResult.
     */
    public static final class ActivityIntentResolver extends IntentResolver<PluginPackageParser.ActivityIntentInfo, ResolveInfo> {
        /**
         * Written by every query method before it calls the base class and read in newResult to
         * decide whether to attach the filter and compute isDefault; it belongs to the resolver,
         * not to a single call.
         */
        private int queryFlags;
        final HashMap<ComponentName, PluginPackageParser.Activity> componentActivities = new HashMap<>();
        // Plugin components are also registered under the host package name.
        final HashMap<ComponentName, PluginPackageParser.Activity> pluginComponentActivities = new HashMap<>();

        /**
         * Turns the boolean into a flag value (65536 or 0) so newResult sees the same default-only
         * bit that the base matcher receives.
         */
        public List<ResolveInfo> queryIntent(Intent intent, String resolvedType, boolean defaultOnly) {
            this.queryFlags = defaultOnly ? 65536 : 0;
            return super.queryIntent(intent, resolvedType, defaultOnly, 0);
        }

        /**
         * Bit 65536 of flags selects default-only matching in the base class; the full flags are
         * kept for newResult.
         */
        public List<ResolveInfo> queryIntent(Intent intent, String resolvedType, int flags) {
            this.queryFlags = flags;
            return super.queryIntent(intent, resolvedType, (flags & 65536) != 0, 0);
        }

        /**
         * Matches only the given components' filters instead of every registered filter.
         * Components without filters are skipped: for activities with 2, 0 and 1 filters, the base
         * receives two arrays, of length 2 and 1. A null list gives null, not an empty list.
         */
        public List<ResolveInfo> queryIntentForPackage(Intent intent, String resolvedType, List<PluginPackageParser.Activity> components, int flags) {
            if (components == null) {
                return null;
            }
            this.queryFlags = flags;
            boolean defaultOnly = (65536 & flags) != 0;
            int size = components.size();
            ArrayList filterArrays = new ArrayList(size);
            for (int i = 0; i < size; i++) {
                List<PluginPackageParser.ActivityIntentInfo> intents = components.get(i).intents;
                if (intents != null && intents.size() > 0) {
                    PluginPackageParser.ActivityIntentInfo[] filters = new PluginPackageParser.ActivityIntentInfo[intents.size()];
                    intents.toArray(filters);
                    filterArrays.add(filters);
                }
            }
            return super.queryIntentFromList(intent, resolvedType, defaultOnly, filterArrays, 0);
        }

        /**
         * Registers the activity under its own package and class name and, when its owner is a
         * plugin package, also under the host package name with the same class name. A later add
         * with the same component name replaces the map entry.
         */
        public final void addActivity(PluginPackageParser.Activity activity, String type) {
            ComponentName componentName = new ComponentName(activity.info.packageName, activity.info.name);
            this.componentActivities.put(componentName, activity);
            if (PluginManager.getInstance().isPluginPackage(activity.owner.packageName)) {
                this.pluginComponentActivities.put(new ComponentName(Mira.getAppContext().getPackageName(), activity.info.name), activity);
            }
            List<PluginPackageParser.ActivityIntentInfo> intents = activity.intents;
            if (intents == null) {
                return;
            }
            int size = intents.size();
            for (int i = 0; i < size; i++) {
                PluginPackageParser.ActivityIntentInfo activityIntentInfo = intents.get(i);
                // Activities may not claim a positive filter priority.
                if (activityIntentInfo.getPriority() > 0 && "activity".equals(type)) {
                    // The filter object itself is changed, so the clamped value stays in place for
                    // later queries and is what newResult copies into priority.
                    activityIntentInfo.setPriority(0);
                }
                addFilter(activityIntentInfo);
            }
        }

        /**
         * Mirrors addActivity: removes the real-name entry, the host-alias entry for plugin-owned
         * activities, and each filter from the base matcher.
         */
        public final void removeActivity(PluginPackageParser.Activity activity, String type) {
            this.componentActivities.remove(new ComponentName(activity.info.packageName, activity.info.name));
            if (PluginManager.getInstance().isPluginPackage(activity.owner.packageName)) {
                this.pluginComponentActivities.remove(new ComponentName(Mira.getAppContext().getPackageName(), activity.info.name));
            }
            List<PluginPackageParser.ActivityIntentInfo> intents = activity.intents;
            if (intents == null) {
                return;
            }
            int size = intents.size();
            for (int i = 0; i < size; i++) {
                removeFilter(intents.get(i));
            }
        }

        @Override
        protected boolean isPackageForFilter(String packageName, PluginPackageParser.ActivityIntentInfo activityIntentInfo) {
            // A filter belongs to a package when the package name of the activity that owns it
            // equals `packageName`.
            return TextUtils.equals(packageName, activityIntentInfo.activity.info.packageName);
        }

        @Override
        protected boolean allowFilterResult(PluginPackageParser.ActivityIntentInfo activityIntentInfo, List<ResolveInfo> dest) {
            for (int size = dest.size() - 1; size >= 0; size--) {
                ActivityInfo activityInfo = dest.get(size).activityInfo;
                if (activityInfo.name == activityIntentInfo.activity.info.name && activityInfo.packageName == activityIntentInfo.activity.info.packageName) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected PluginPackageParser.ActivityIntentInfo[] newArray2(int size) {
            return new PluginPackageParser.ActivityIntentInfo[size];
        }

        @Override
        protected ResolveInfo newResult(PluginPackageParser.ActivityIntentInfo activityIntentInfo, int match, int userId) {
            ActivityInfo activityInfo = PluginPackageParser.generateActivityInfo(activityIntentInfo.activity, 0);
            if (activityInfo == null) {
                return null;
            }
            ResolveInfo resolveInfo = new ResolveInfo();
            resolveInfo.activityInfo = activityInfo;
            if ((this.queryFlags & 64) != 0) {
                resolveInfo.filter = activityIntentInfo;
            }
            // Without bit 65536 in queryFlags, isDefault is false even when the filter has the
            // DEFAULT category.
            resolveInfo.isDefault = (65536 & this.queryFlags) != 0 ? activityIntentInfo.hasCategory("android.intent.category.DEFAULT") : false;
            resolveInfo.resolvePackageName = activityInfo.packageName;
            resolveInfo.labelRes = activityInfo.labelRes;
            resolveInfo.icon = activityInfo.icon;
            // Constant specificIndex and preferredOrder leave priority, isDefault and match to
            // decide ordering in RESOLVE_COMPARATOR.
            resolveInfo.specificIndex = 1;
            resolveInfo.preferredOrder = 0;
            resolveInfo.priority = activityIntentInfo.getPriority();
            resolveInfo.match = match;
            return resolveInfo;
        }

        @Override
        protected void sortResults(List<ResolveInfo> results) {
            Collections.sort(results, PluginResolver.RESOLVE_COMPARATOR);
        }
    }

    /**
     * Service counterpart of ActivityIntentResolver, with the same two component maps, queryFlags
     * handling and duplicate check; service filter priorities are registered as declared.
     */
    public static final class ServiceIntentResolver extends IntentResolver<PluginPackageParser.ServiceIntentInfo, ResolveInfo> {
        private int queryFlags;
        final HashMap<ComponentName, PluginPackageParser.Service> componentServices = new HashMap<>();
        // Plugin components are also registered under the host package name.
        final HashMap<ComponentName, PluginPackageParser.Service> pluginComponentServices = new HashMap<>();

        /**
         * Turns the boolean into a flag value (65536 or 0) so newResult sees the same default-only
         * bit that the base matcher receives.
         */
        public List<ResolveInfo> queryIntent(Intent intent, String resolvedType, boolean defaultOnly) {
            this.queryFlags = defaultOnly ? 65536 : 0;
            return super.queryIntent(intent, resolvedType, defaultOnly, 0);
        }

        public List<ResolveInfo> queryIntent(Intent intent, String resolvedType, int flags) {
            this.queryFlags = flags;
            return super.queryIntent(intent, resolvedType, (flags & 65536) != 0, 0);
        }

        /**
         * Same filter gathering as the activity version: services without filters are skipped and
         * a null list gives null.
         */
        public List<ResolveInfo> queryIntentForPackage(Intent intent, String resolvedType, List<PluginPackageParser.Service> components, int flags) {
            if (components == null) {
                return null;
            }
            this.queryFlags = flags;
            boolean defaultOnly = (65536 & flags) != 0;
            int size = components.size();
            ArrayList filterArrays = new ArrayList(size);
            for (int i = 0; i < size; i++) {
                List<PluginPackageParser.ServiceIntentInfo> intents = components.get(i).intents;
                if (intents != null && intents.size() > 0) {
                    PluginPackageParser.ServiceIntentInfo[] filters = new PluginPackageParser.ServiceIntentInfo[intents.size()];
                    intents.toArray(filters);
                    filterArrays.add(filters);
                }
            }
            return super.queryIntentFromList(intent, resolvedType, defaultOnly, filterArrays, 0);
        }

        /**
         * Registers the real component name and, for plugin-owned services, the host-alias name,
         * then every filter; no priority clamp is applied.
         */
        public final void addService(PluginPackageParser.Service service) {
            ComponentName componentName = new ComponentName(service.info.packageName, service.info.name);
            this.componentServices.put(componentName, service);
            if (PluginManager.getInstance().isPluginPackage(service.owner.packageName)) {
                this.pluginComponentServices.put(new ComponentName(Mira.getAppContext().getPackageName(), service.info.name), service);
            }
            List<PluginPackageParser.ServiceIntentInfo> intents = service.intents;
            if (intents == null) {
                return;
            }
            int size = intents.size();
            for (int i = 0; i < size; i++) {
                addFilter(intents.get(i));
            }
        }

        /**
         * Mirrors addService, removing both map entries and every filter.
         */
        public final void removeService(PluginPackageParser.Service service) {
            this.componentServices.remove(new ComponentName(service.info.packageName, service.info.name));
            if (PluginManager.getInstance().isPluginPackage(service.owner.packageName)) {
                this.pluginComponentServices.remove(new ComponentName(Mira.getAppContext().getPackageName(), service.info.name));
            }
            List<PluginPackageParser.ServiceIntentInfo> intents = service.intents;
            if (intents == null) {
                return;
            }
            int size = intents.size();
            for (int i = 0; i < size; i++) {
                removeFilter(intents.get(i));
            }
        }

        @Override
        protected boolean isPackageForFilter(String packageName, PluginPackageParser.ServiceIntentInfo serviceIntentInfo) {
            return TextUtils.equals(packageName, serviceIntentInfo.service.info.packageName);
        }

        @Override
        protected boolean allowFilterResult(PluginPackageParser.ServiceIntentInfo serviceIntentInfo, List<ResolveInfo> dest) {
            for (int size = dest.size() - 1; size >= 0; size--) {
                ServiceInfo serviceInfo = dest.get(size).serviceInfo;
                if (serviceInfo.name == serviceIntentInfo.service.info.name && serviceInfo.packageName == serviceIntentInfo.service.info.packageName) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected PluginPackageParser.ServiceIntentInfo[] newArray2(int size) {
            return new PluginPackageParser.ServiceIntentInfo[size];
        }

        @Override
        protected ResolveInfo newResult(PluginPackageParser.ServiceIntentInfo serviceIntentInfo, int match, int userId) {
            ServiceInfo serviceInfo = PluginPackageParser.generateServiceInfo(serviceIntentInfo.service, 0);
            if (serviceInfo == null) {
                return null;
            }
            ResolveInfo resolveInfo = new ResolveInfo();
            resolveInfo.serviceInfo = serviceInfo;
            if ((this.queryFlags & 64) != 0) {
                resolveInfo.filter = serviceIntentInfo;
            }
            // Without bit 65536 in queryFlags, isDefault is false regardless of the filter's
            // categories.
            resolveInfo.isDefault = (65536 & this.queryFlags) != 0 ? serviceIntentInfo.hasCategory("android.intent.category.DEFAULT") : false;
            resolveInfo.resolvePackageName = serviceInfo.packageName;
            resolveInfo.labelRes = serviceInfo.labelRes;
            resolveInfo.icon = serviceInfo.icon;
            resolveInfo.specificIndex = 1;
            resolveInfo.preferredOrder = 0;
            resolveInfo.priority = serviceIntentInfo.getPriority();
            resolveInfo.match = match;
            return resolveInfo;
        }

        @Override
        protected void sortResults(List<ResolveInfo> results) {
            Collections.sort(results, PluginResolver.RESOLVE_COMPARATOR);
        }
    }

    /**
     * Provider counterpart whose maps back getProviderInfo and whose filters back
     * queryIntentProviders; resolveContentProvider scans packages directly and does not use this
     * resolver.
     */
    public static final class ProviderIntentResolver extends IntentResolver<PluginPackageParser.ProviderIntentInfo, ResolveInfo> {
        private int queryFlags;
        final HashMap<ComponentName, PluginPackageParser.Provider> componentProviders = new HashMap<>();
        // Plugin components are also registered under the host package name.
        final HashMap<ComponentName, PluginPackageParser.Provider> pluginComponentProviders = new HashMap<>();

        /**
         * Turns the boolean into a flag value (65536 or 0) so newResult sees the same default-only
         * bit that the base matcher receives.
         */
        public List<ResolveInfo> queryIntent(Intent intent, String resolvedType, boolean defaultOnly) {
            this.queryFlags = defaultOnly ? 65536 : 0;
            return super.queryIntent(intent, resolvedType, defaultOnly, 0);
        }

        public List<ResolveInfo> queryIntent(Intent intent, String resolvedType, int flags) {
            this.queryFlags = flags;
            return super.queryIntent(intent, resolvedType, (flags & 65536) != 0, 0);
        }

        /**
         * Same filter gathering as the activity version: providers without filters are skipped and
         * a null list gives null.
         */
        public List<ResolveInfo> queryIntentForPackage(Intent intent, String resolvedType, List<PluginPackageParser.Provider> components, int flags) {
            if (components == null) {
                return null;
            }
            this.queryFlags = flags;
            boolean defaultOnly = (65536 & flags) != 0;
            int size = components.size();
            ArrayList filterArrays = new ArrayList(size);
            for (int i = 0; i < size; i++) {
                List<PluginPackageParser.ProviderIntentInfo> intents = components.get(i).intents;
                if (intents != null && intents.size() > 0) {
                    PluginPackageParser.ProviderIntentInfo[] filters = new PluginPackageParser.ProviderIntentInfo[intents.size()];
                    intents.toArray(filters);
                    filterArrays.add(filters);
                }
            }
            return super.queryIntentFromList(intent, resolvedType, defaultOnly, filterArrays, 0);
        }

        /**
         * Registers the real component name and, for plugin-owned providers, the host-alias name,
         * then each filter; priorities are kept as declared.
         */
        public final void addProvider(PluginPackageParser.Provider provider) {
            ComponentName componentName = new ComponentName(provider.info.packageName, provider.info.name);
            this.componentProviders.put(componentName, provider);
            if (PluginManager.getInstance().isPluginPackage(provider.owner.packageName)) {
                this.pluginComponentProviders.put(new ComponentName(Mira.getAppContext().getPackageName(), provider.info.name), provider);
            }
            List<PluginPackageParser.ProviderIntentInfo> intents = provider.intents;
            if (intents == null) {
                return;
            }
            int size = intents.size();
            for (int i = 0; i < size; i++) {
                addFilter(intents.get(i));
            }
        }

        /**
         * Mirrors addProvider, removing both map entries and every filter.
         */
        public final void removeProvider(PluginPackageParser.Provider provider) {
            ComponentName componentName = new ComponentName(provider.info.packageName, provider.info.name);
            this.componentProviders.remove(componentName);
            if (PluginManager.getInstance().isPluginPackage(provider.owner.packageName)) {
                this.pluginComponentProviders.remove(new ComponentName(Mira.getAppContext().getPackageName(), provider.info.name));
            }
            List<PluginPackageParser.ProviderIntentInfo> intents = provider.intents;
            if (intents == null) {
                return;
            }
            int size = intents.size();
            for (int i = 0; i < size; i++) {
                removeFilter(intents.get(i));
            }
        }

        @Override
        protected boolean isPackageForFilter(String packageName, PluginPackageParser.ProviderIntentInfo providerIntentInfo) {
            return TextUtils.equals(packageName, providerIntentInfo.provider.info.packageName);
        }

        @Override
        protected boolean allowFilterResult(PluginPackageParser.ProviderIntentInfo providerIntentInfo, List<ResolveInfo> dest) {
            for (int size = dest.size() - 1; size >= 0; size--) {
                ProviderInfo providerInfo = dest.get(size).providerInfo;
                if (providerInfo.name == providerIntentInfo.provider.info.name && providerInfo.packageName == providerIntentInfo.provider.info.packageName) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected PluginPackageParser.ProviderIntentInfo[] newArray2(int size) {
            return new PluginPackageParser.ProviderIntentInfo[size];
        }

        @Override
        protected ResolveInfo newResult(PluginPackageParser.ProviderIntentInfo providerIntentInfo, int match, int userId) {
            ProviderInfo providerInfo = PluginPackageParser.generateProviderInfo(providerIntentInfo.provider, 0);
            if (providerInfo == null) {
                return null;
            }
            ResolveInfo resolveInfo = new ResolveInfo();
            resolveInfo.providerInfo = providerInfo;
            if ((this.queryFlags & 64) != 0) {
                resolveInfo.filter = providerIntentInfo;
            }
            // Without bit 65536 in queryFlags, isDefault is false regardless of the filter's
            // categories.
            resolveInfo.isDefault = (65536 & this.queryFlags) != 0 ? providerIntentInfo.hasCategory("android.intent.category.DEFAULT") : false;
            resolveInfo.resolvePackageName = providerInfo.packageName;
            resolveInfo.labelRes = providerInfo.labelRes;
            resolveInfo.icon = providerInfo.icon;
            resolveInfo.specificIndex = 1;
            resolveInfo.preferredOrder = 0;
            resolveInfo.priority = providerIntentInfo.getPriority();
            resolveInfo.match = match;
            return resolveInfo;
        }

        @Override
        protected void sortResults(List<ResolveInfo> results) {
            Collections.sort(results, PluginResolver.RESOLVE_COMPARATOR);
        }
    }
}
