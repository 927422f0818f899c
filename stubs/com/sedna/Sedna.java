/* Stand-in for the outside SDK class com.sedna.Sedna (method hooking; invokeOriginal calls the hooked original); only the members this project calls. No hooks are installed here, so there is no original to call. */
package com.sedna;

public class Sedna {
    /** Without a hook in place there is nothing to call through to: returns null. */
    public static Object invokeOriginal() {
        return null;
    }
}
