/* Stand-in for the outside SDK class com.bytedance.dataplatform.client.ClientGroup (one client-side experiment group: id, weight, value); only the members this project calls. */
package com.bytedance.dataplatform.client;

public class ClientGroup<T> {
    private final String vid;
    private final double weight;
    private final T value;

    public ClientGroup(String vid, double weight, T value) {
        this.vid = vid;
        this.weight = weight;
        this.value = value;
    }

    public String getVid() {
        return vid;
    }

    public double getWeight() {
        return weight;
    }

    public T getValue() {
        return value;
    }
}
