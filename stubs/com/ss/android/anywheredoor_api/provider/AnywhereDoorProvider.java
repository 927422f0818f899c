/* Stand-in for the outside SDK class com.ss.android.anywheredoor_api.provider.AnywhereDoorProvider (finds the debug tool's service); only the members this project calls. */
package com.ss.android.anywheredoor_api.provider;

import com.ss.android.anywheredoor_api.service.IAnywhereDoorService;

public final class AnywhereDoorProvider {
    public static final Companion Companion = new Companion();

    private AnywhereDoorProvider() {
    }

    public static final class Companion {
        private Companion() {
        }

        /** The debug tool is not part of this build: no service. */
        public IAnywhereDoorService getService() {
            return null;
        }
    }
}
