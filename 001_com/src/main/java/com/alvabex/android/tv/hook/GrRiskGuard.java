/*
 * Decides whether sensitive work may run before the user has accepted the privacy agreement, and
 * reports code that ran too early. isRiskFree allows the work once a new user's agreement flag is
 * found, or at once for returning users, and caches that answer in a static flag. reportRisk turns
 * a violation into a thrown exception with a toast on local_test channels, and a monitor report
 * elsewhere. Both methods ignore calls whose current stack trace text contains any of the listed
 * method names.
 */
package com.alvabex.android.tv.hook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.article.common.monitor.stack.ExceptionMonitor;
import com.bytedance.common.utility.StringUtils;
import com.alvabex.android.common.businesslib.common.app.BaseApplication;
import com.alvabex.android.common.commonbase.ActivityTracker;
import com.alvabex.android.common.uilibrary.toast.ToastUtils2;
import com.alvabex.hostcommon.proxy.utils.LaunchUtils;
import com.pluto.Pluto;

import java.net.NetworkInterface;
import java.util.Enumeration;

public class GrRiskGuard {
    /**
     * The entries are matched as plain substrings of the joined stack-trace text, each written as
     * class name plus method name.
     */
    private static final String[] blockedClassNames = new String[] {
            "com.ttnet.org.chromium.net.AndroidNetworkLibrary.getSSID",
            "com.ss.android.deviceregister.DeviceRegisterManager.isNewUserMode"
    };

    /**
     * An Enumeration that has no elements, so code enumerating network interfaces finds none.
     * nextElement returns null instead of throwing NoSuchElementException.
     */
    public static class EmptyInterfaceEnumeration implements Enumeration {
        @Override
        public boolean hasMoreElements() {
            return false;
        }

        @Override
        public Object nextElement() {
            return nextInterface();
        }

        public NetworkInterface nextInterface() {
            return null;
        }
    }

    public static void reportRisk() {
        // The exception is created only to capture the caller's stack. Its text is also the
        // message shown on local builds.
        final RuntimeException e = new RuntimeException("GR 风险，请高优解决");
        String currentStackTrace = stackTraceToString(e);
        boolean isBlocked = containsBlockedClass(currentStackTrace);
        if (isBlocked) {
            return;
        }
        if (isLocalTest()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils2.showToast(BaseApplication.getInst(), "GR 风险，请高优解决", 1);
                }
            });
            Activity top = ActivityTracker.getTopAliveActivity();
            // On local builds the exception is rethrown unless the top activity's simple name is
            // CrashPreviewActivity. When there is no tracked activity at all, it is thrown as
            // well.
            if (top == null || !"CrashPreviewActivity".equals(top.getClass().getSimpleName())) {
                throw new RuntimeException("GR 风险，请高优解决", e);
            }
        } else {
            // Outside local test channels nothing is thrown. The exception is only handed to
            // ExceptionMonitor.
            ExceptionMonitor.ensureNotReachHere(e);
        }
    }

    public static String stackTraceToString(Exception e) {
        StringBuilder sb = new StringBuilder();

        StackTraceElement[] elements = e.getStackTrace();
        // Each frame is written with StackTraceElement.toString, which gives
        // class.method(file:line). That is why the dotted class-plus-method names in
        // blockedClassNames can match as substrings.
        for (int i = 0; i < elements.length; i++) {
            sb.append(elements[i].toString());
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Once true this flag is never reset, so later calls skip every check. It is set only after a
     * confirmed agreement.
     */
    private static boolean bypassed = false;

    public static boolean isRiskFree() {
        if (bypassed) return true;
        // The stack-trace exemption is applied only on local test channels. Elsewhere the listed
        // callers get the same privacy check as any other caller.
        if (isLocalTest()) {
            RuntimeException e = new RuntimeException();
            String currentStackTrace = stackTraceToString(e);
            if (containsBlockedClass(currentStackTrace)) {
                return true;
            }
        }

        boolean hasAgreedPrivacy = hasAgreedPrivacy();
        if (hasAgreedPrivacy) {
            bypassed = true;
        }

        return hasAgreedPrivacy;
    }

    private static boolean hasAgreedPrivacy() {
        try {
            // Users who are not on their first launch count as agreed. Only a first launch reads
            // the stored flags.
            boolean first = LaunchUtils.isNewUserFirstLaunch();
            if (first) {
                SharedPreferences sp;
                sp = Pluto.getSharedPreferences(
                        BaseApplication.getInst(),
                        "user_privacy_dialog",
                        Context.MODE_PRIVATE
                );
                // The flag is read from user_privacy_dialog first and then from default_settings.
                // Either one being true counts as agreement, and when both are missing the answer
                // is false.
                boolean agree = sp.getBoolean("agreement_confirm", false);
                if (agree) {
                    return true;
                }
                sp = Pluto.getSharedPreferences(
                        BaseApplication.getInst(),
                        "default_settings",
                        Context.MODE_PRIVATE
                );
                agree = sp.getBoolean("agreement_confirm", false);
                if (agree) {
                    return true;
                }
                return false;
            }
            return true;
        } catch (Throwable t) {
            // Any failure while reading launch state or preferences is treated as agreed, and
            // because bypassed is set afterward, that answer is then cached.
            return true;
        }
    }

    private static boolean isLocalTest() {
        String channel = getChannelName();
        // A matching channel only needs to contain local_test somewhere in its name. A null or
        // empty channel, which getChannelName returns on failure, is never a local test.
        return channel != null && channel.contains("local_test");
    }

    private static boolean containsBlockedClass(String stackTrace) {
        if (StringUtils.isEmpty(stackTrace)) return false;
        for (String clzName : blockedClassNames) {
            if (stackTrace.contains(clzName)) {
                return true;
            }
        }
        return false;
    }

    private static String getChannelName() {
        try {
            return BaseApplication.getInst().getChannel();
        } catch (Throwable t) {
            return "";
        }
    }
}
