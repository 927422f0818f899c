/* Stand-in for the outside SDK class com.bytedance.common.jato.b_2.a_2 (two global switches of the VM tuner: a = boost, b); only the members this project uses. */
package com.bytedance.common.jato.b_2;

public class a_2 {
    public static boolean a;
    public static boolean b;
}
