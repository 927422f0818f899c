/* Stand-in for the outside SDK interface com.bytedance.retrofit2.IMetricsCollect (a call that can finish its timing record); only the members this project calls. */
package com.bytedance.retrofit2;

public interface IMetricsCollect {
    void doCollect();
}
