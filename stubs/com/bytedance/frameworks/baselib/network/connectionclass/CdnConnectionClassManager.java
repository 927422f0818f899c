/* Stand-in for the outside SDK class com.bytedance.frameworks.baselib.network.connectionclass.CdnConnectionClassManager (bandwidth rating for CDN downloads); only the members this project calls. */
package com.bytedance.frameworks.baselib.network.connectionclass;

public class CdnConnectionClassManager extends ConnectionClassManager {
    private static final CdnConnectionClassManager INSTANCE = new CdnConnectionClassManager();

    protected CdnConnectionClassManager() {
    }

    public static CdnConnectionClassManager getInstance() {
        return INSTANCE;
    }
}
