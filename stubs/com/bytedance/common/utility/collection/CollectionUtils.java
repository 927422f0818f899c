/* Stand-in for the outside SDK class com.bytedance.common.utility.collection.CollectionUtils (null-safe collection checks); only the members this project calls. */
package com.bytedance.common.utility.collection;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
