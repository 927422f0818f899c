/* Stand-in for the outside SDK class com.bytedance.mira.MiraParam (framework settings); only the members this project calls. */
package com.bytedance.mira;

import java.util.HashMap;
import java.util.Map;

public class MiraParam {
    private final Map<String, String> redirectClassMap = new HashMap<>();

    /** Class name to class name redirects; empty unless filled by the owner. */
    public Map<String, String> getRedirectClassMap() {
        return redirectClassMap;
    }
}
