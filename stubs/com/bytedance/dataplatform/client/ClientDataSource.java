/* Stand-in for the outside SDK class com.bytedance.dataplatform.client.ClientDataSource (a client-side split: name, a number, layer, the layer's keys and the weighted groups); only the members this project calls. */
package com.bytedance.dataplatform.client;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ClientDataSource<T> {
    private final List<ClientGroup<T>> groups;

    /** Only the groups are used here: the name, number, layer and layer keys serve the SDK's reports. */
    @SafeVarargs
    public ClientDataSource(String name, double number, String layer, String[] layerKeys, ClientGroup<T>... groups) {
        this.groups = groups == null ? Collections.<ClientGroup<T>>emptyList() : Arrays.asList(groups.clone());
    }

    /** The group whose weight range holds point (0 <= point < 1), or the last one; null without groups. */
    public ClientGroup<T> pick(double point) {
        double sum = 0;
        for (ClientGroup<T> group : groups) {
            sum += group.getWeight();
            if (point < sum) {
                return group;
            }
        }
        return groups.isEmpty() ? null : groups.get(groups.size() - 1);
    }

    /** The group with this id, or null. */
    public ClientGroup<T> find(String vid) {
        for (ClientGroup<T> group : groups) {
            if (group.getVid() != null && group.getVid().equals(vid)) {
                return group;
            }
        }
        return null;
    }
}
