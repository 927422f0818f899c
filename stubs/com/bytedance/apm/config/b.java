/* Stand-in for the outside SDK class com.bytedance.apm.config.b (init config of the performance monitor, built through b.s()); only the members this project calls. */
package com.bytedance.apm.config;

public class b {
    private final boolean flag;
    private final com.bytedance.apm.config.a_2 switches;

    private b(a_2 builder) {
        this.flag = builder.flag;
        this.switches = builder.switches;
    }

    public static a_2 s() {
        return new a_2();
    }

    public static class a_2 {
        private boolean flag;
        private com.bytedance.apm.config.a_2 switches;

        public a_2 c(boolean value) {
            flag = value;
            return this;
        }

        public a_2 a(com.bytedance.apm.config.a_2 switches) {
            this.switches = switches;
            return this;
        }

        public b a() {
            return new b(this);
        }
    }
}
