/* Stand-in for the outside SDK class com.bytedance.ttnet.AbsOptionalTTNetDepend (the optional part of the app's network settings); only the members this project overrides. */
package com.bytedance.ttnet;

import java.util.Map;

public abstract class AbsOptionalTTNetDepend {
    public abstract void onColdStartFinish();

    public abstract Map<String, String> getHostReverseMap();

    public abstract String getApiIHostPrefix();

    public abstract boolean isPrivateApiAccessEnabled();

    public abstract Map<String, String> getTTNetServiceDomainMap();

    public abstract Map<String, String> getTNCExtraParam();
}
