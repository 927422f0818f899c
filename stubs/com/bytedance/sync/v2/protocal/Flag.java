/* Stand-in for the outside SDK enum com.bytedance.sync.v2.protocal.Flag (sync or poll flag of a topic, with its wire value); only the constants this project uses. The values only need to be distinct and non-zero (0 means no flag to the callers). */
package com.bytedance.sync.v2.protocal;

public enum Flag {
    Sync(1),
    Poll(2);

    public final int value;

    Flag(int value) {
        this.value = value;
    }
}
