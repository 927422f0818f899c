/*
 * Holds one global flag, on by default; it is volatile so that every thread sees writes.
 */
package com.alvabex.jupiter;

public class JupiterSwitch {
    /**
     * jupiter 总开关
     */
    public static volatile boolean sEnableJupiter = true;

}
