/* Stand-in for the outside SDK class com.bytedance.sync.v2.protocal.BsyncProtocol (a sync protocol packet holding topics, each with a flag); only the members this project reads. */
package com.bytedance.sync.v2.protocal;

import java.util.ArrayList;
import java.util.List;

public class BsyncProtocol {
    public final List<Topic> topics;

    public BsyncProtocol(List<Topic> topics) {
        this.topics = topics != null ? topics : new ArrayList<Topic>();
    }

    /** One topic of the packet. */
    public static class Topic {
        public final Flag flag;

        public Topic(Flag flag) {
            this.flag = flag;
        }
    }
}
