/* Stand-in for the outside SDK class com.bytedance.mira.plugin.hook.flipped.Flipped (hidden-API restriction lifting); only the members this project calls. */
package com.bytedance.mira.plugin.hook.flipped;

public class Flipped {
    /** No hooks are installed by this stand-in; reflection works as the runtime allows. */
    public static boolean invokeHiddenApiRestrictions() {
        return true;
    }
}
