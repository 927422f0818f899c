/* Stand-in for the outside SDK class com.bytedance.platform.horae.a_2 (ANR-reducing scheduler, built by the nested builder a_3 and started with a(context)); only the members this project calls. Nothing is rescheduled here. */
package com.bytedance.platform.horae;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class a_2 {
    private final a_3 options;

    private a_2(a_3 options) {
        this.options = options;
    }

    /** Starts the scheduler: nothing to set up here, so it reports init done at once. */
    public void a(Context context) {
        if (options.callback != null) {
            options.callback.a();
        }
    }

    public static class a_3 {
        private boolean first;
        private boolean second;
        private boolean third;
        private String engine;
        private final Set<String> components = new HashSet<>();
        private b callback;

        public a_3() {
        }

        public a_3 a(boolean value) {
            first = value;
            return this;
        }

        public a_3 b(boolean value) {
            second = value;
            return this;
        }

        public a_3 c(boolean value) {
            third = value;
            return this;
        }

        public a_3 a(String engine) {
            this.engine = engine;
            return this;
        }

        public a_3 a(Set<String> components) {
            this.components.clear();
            if (components != null) {
                this.components.addAll(components);
            }
            return this;
        }

        public a_3 a(b callback) {
            this.callback = callback;
            return this;
        }

        public a_2 a() {
            return new a_2(this);
        }
    }
}
