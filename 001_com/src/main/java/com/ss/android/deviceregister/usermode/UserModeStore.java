/*
 * Persists a short user-mode string in two places so it can be read back later: as XOR-encrypted
 * text on the system clipboard and as user data on an account. That account's type is this app's
 * package name and its name is the app label. loadUserMode prefers the clipboard and falls back to
 * the account, accepting either only when it carries the "newUserModeUtil:" prefix. Clipboard
 * reads and writes and the account query run only when GrRiskGuard.isRiskFree returns true.
 */
package com.ss.android.deviceregister.usermode;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bytedance.common.utility.StringUtils;
import com.alvabex.android.tv.hook.GrRiskGuard;
import com.ss.android.common.util.TLog;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class UserModeStore {
    /**
     * Shared by findAccount and setCachedAccount; once set, findAccount returns it without
     * querying AccountManager.
     */
    private static Account cachedAccount;

    public static void storeUserMode(Context context, String mode) {
        // The prefix lets loadUserMode reject text it did not write; for mode "a" the stored text
        // is "newUserModeUtil:a".
        String data = "newUserModeUtil" + ':' + mode;
        writeToClipboard(context, data);
        saveToAccount(context, data);
    }

    public static String loadUserMode(Context context) {
        final String mode = readFromClipboard(context);
        if (mode != null && mode.startsWith("newUserModeUtil" + ':')) {
            return extractUserMode(mode);
        }
        final String accountMode = readFromAccount(context);
        if (accountMode != null && accountMode.startsWith("newUserModeUtil" + ':')) {
            return extractUserMode(accountMode);
        }
        // Returns an empty string, not null, when neither source holds prefixed text.
        return "";
    }

    private static String extractUserMode(String str) {
        // Drops the prefix and the colon, so "newUserModeUtil:a" gives "a".
        return str.substring("newUserModeUtil".length() + 1);
    }

    public static void setCachedAccount(Account account) {
        cachedAccount = account;
    }

    private static Account findAccount(Context context) {
        if (cachedAccount != null) {
            return cachedAccount;
        }
        AccountManager accountManager = AccountManager.get(context);
        String packageName = context.getPackageName();
        int resId = context.getApplicationInfo().labelRes;
        String appName = null;
        try {
            appName = context.getString(resId);
        } catch (Throwable t) {
            TLog.e("getAccount:", t);
        }

        // Without both a label and a package name no query is made and null is returned, leaving
        // the cache unset.
        if (!TextUtils.isEmpty(appName) && !TextUtils.isEmpty(packageName)) {
            // If this returns null, the loop below throws, and saveToAccount and readFromAccount
            // absorb that in their catch blocks.
            Account[] accounts = queryAccounts(accountManager, packageName);

            for (Account account : accounts) {
                if (account != null && appName.equals(account.name)) {
                    cachedAccount = account;
                    break;
                }
            }
            // Still null when no account name equals the app label.
            return cachedAccount;
        }
        return null;
    }

    private static void saveToAccount(Context context, String str) {
        try {
            AccountManager accountManager = AccountManager.get(context);
            Account account = findAccount(context);
            if (accountManager == null || account == null) {
                TLog.d("OnEncryptToAccount: failed");
                return;
            }
            // Unlike the clipboard copy, the account holds the prefixed text unencrypted.
            accountManager.setUserData(account, "new_user_mode_account", str);
        } catch (Throwable ignored) {
        }
    }

    private static String readFromAccount(Context context) {
        String userData = "";
        try {
            AccountManager accountManager = AccountManager.get(context);
            // Any throw here, including one from a missing account, leaves the empty default in
            // place.
            userData = accountManager.getUserData(findAccount(context), "new_user_mode_account");
        } catch (Throwable ignored) {
        }
        return userData;
    }

    private static void writeToClipboard(Context context, String data) {
        try {
            ClipboardManager clMgr = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clMgr != null) {
                setPrimaryClip(clMgr, ClipData.newPlainText("",
                        StringUtils.encryptWithXor(data)));
            }
        } catch (Throwable e) {
            TLog.e("fail to encryptToClipboard", e);
        }
    }

    private static String readFromClipboard(final Context context) {
        final Callable<String> call = new Callable<String>() {
            @Override
            public String call() {
                ClipboardManager clMgr =
                        (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clMgr != null) {
                    ClipData clipData = getPrimaryClipData(clMgr);
                    if (clipData != null && clipData.getItemCount() > 0) {
                        // Only the first clip item is read and decrypted.
                        String text = clipData.getItemAt(0).getText().toString();
                        return StringUtils.decryptWithXor(text);
                    }
                }
                return null;
            }

            private ClipData getPrimaryClipData(ClipboardManager clMgr) {
                if (!GrRiskGuard.isRiskFree()) {
                    return null;
                }
                return clMgr.getPrimaryClip();
            }
        };
        try {
            return call.call();
        } catch (Throwable e) {
            final String[] result = new String[1];
            // When not on the main thread, retry the read on the main thread and wait for it.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                final CountDownLatch cdl = new CountDownLatch(1);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            result[0] = call.call();
                        } catch (Throwable ignored) {
                        }
                        cdl.countDown();
                    }
                });
                try {
                    // Blocks the caller until the main-thread attempt finishes; if interrupted, it
                    // returns whatever result[0] holds at that moment, possibly null.
                    cdl.await();
                } catch (InterruptedException ignored) {
                }
                return result[0];
            }
            // On the main thread a failed read is not retried.
            return null;
        }
    }

    private static Account[] queryAccounts(AccountManager accountManager, String type) {
        if (!GrRiskGuard.isRiskFree()) {
            GrRiskGuard.reportRisk();
            return null;
        }
        return accountManager.getAccountsByType(type);
    }

    private static void setPrimaryClip(ClipboardManager clipboardManager, ClipData clipData) {
        if (!GrRiskGuard.isRiskFree()) {
            GrRiskGuard.reportRisk();
            return;
        }
        clipboardManager.setPrimaryClip(clipData);
    }
}
