/* Stand-in for the outside SDK class com.bytedance.dataplatform.IntegerExperiment (base of an experiment with an integer value); only the members this project overrides. */
package com.bytedance.dataplatform;

public abstract class IntegerExperiment {
    public abstract boolean isEnable();

    public abstract Integer getDefault();

    public abstract boolean isSticky();
}
