/* Stand-in for the outside SDK class com.bytedance.ttnet.cronet.AbsCronetDependAdapter (base of the app's answers to the native stack, which is absent here); only the members this project overrides. */
package com.bytedance.ttnet.cronet;

import com.bytedance.frameworks.baselib.network.http.cronet.ICronetDepend;

public abstract class AbsCronetDependAdapter implements ICronetDepend {
    /** No BOE bypass configuration by default. */
    @Override
    public String getBypassBOEJSON() {
        return null;
    }
}
