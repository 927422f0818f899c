/* Stand-in for the outside SDK class com.ss.android.anywheredoor_api.a.a_2.a (registration point of the debug tool); only the members this project calls. */
package com.ss.android.anywheredoor_api.a.a_2;

public final class a {
    private static volatile com.ss.android.anywheredoor_api.b.a sDepend;

    private a() {
    }

    /** Keeps what the app supplies. */
    public static void a(com.ss.android.anywheredoor_api.b.a depend) {
        sDepend = depend;
    }

    /** The tool's implementation layer; it is not part of this build, so this is null. */
    public static a a() {
        return null;
    }

    /** The tool's network interceptor; none here. */
    public Object c() {
        return null;
    }
}
