/* Stand-in for the outside SDK class com.bytedance.apm.config.a_2 (a chained set of monitor switches: f() starts one, a() finishes it); only the members this project calls. */
package com.bytedance.apm.config;

public class a_2 {
    private boolean first;
    private boolean second;
    private boolean third;
    private int level;

    private a_2() {
    }

    public static a_2 f() {
        return new a_2();
    }

    public a_2 a(boolean value) {
        first = value;
        return this;
    }

    public a_2 b(boolean value) {
        second = value;
        return this;
    }

    public a_2 c(boolean value) {
        third = value;
        return this;
    }

    public a_2 a(int level) {
        this.level = level;
        return this;
    }

    /** Finishes the chain; the same object carries the values. */
    public a_2 a() {
        return this;
    }
}
