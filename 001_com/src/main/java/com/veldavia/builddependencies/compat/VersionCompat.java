/*
 * Decides whether the runtime counts as modern. The static block parses the java.vm.version
 * property once, when the class loads, and caches the result. isModernRuntime then combines that
 * cached flag with a check for API level 21 or higher.
 */
package com.veldavia.builddependencies.compat;

import android.os.Build;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VersionCompat {

    private static final boolean vmVersionSupported;

    static {
        String vmVersion = System.getProperty("java.vm.version");
        vmVersionSupported = isVmVersionSupported(vmVersion);
    }

    /**
     * 判断当前是否为新版运行时：API 21 及以上，或虚拟机版本不低于 2.1
     *
     * @return 是否为新版运行时
     */
    public static boolean isModernRuntime() {
        return Build.VERSION.SDK_INT >= 21 || vmVersionSupported;
    }

    /**
     * 判断虚拟机版本是否不低于 2.1
     *
     * @param vmVersion 虚拟机版本
     */
    private static boolean isVmVersionSupported(String vmVersion) {
        if (vmVersion == null) {
            return false;
        }
        Pattern pattern = Pattern.compile("(\\d+)\\.(\\d+)(\\.\\d+)?");
        Matcher matcher = pattern.matcher(vmVersion);
        // The whole string must match. For example, "2.1.0" passes, "2.0" fails, and "3.0" passes.
        // A string with a suffix such as "2.1.0-x" does not match, so it gives false. A digit run
        // too long for int throws NumberFormatException, which the catch also turns into false.
        if (matcher.matches()) {
            try {
                int major = Integer.parseInt(matcher.group(1));
                int minor = Integer.parseInt(matcher.group(2));
                return major > 2 || (major == 2 && minor >= 1);
            } catch (NumberFormatException e) {
                // ignored
                return false;
            }
        }
        return false;
    }
}
