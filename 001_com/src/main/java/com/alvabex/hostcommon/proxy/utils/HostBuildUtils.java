/*
 * Reports build and channel facts from ChannelUtils and ChannelConfig, turns the config's hide
 * flags into enable flags, and returns fixed branch and commit strings.
 */
package com.alvabex.hostcommon.proxy.utils;

import com.alvabex.android.common.businesslib.channel.ChannelConfig;
import com.alvabex.android.common.businesslib.legacy.util.ChannelUtils;

public class HostBuildUtils {

    @NewProxy(version = 313)
    public static boolean isWasu() {
        return ChannelUtils.isWasuChannel();
    }

    @NewProxy(version = 313)
    public static String getCooperationPartner() {
        return ChannelConfig.channelName;
    }

    @NewProxy(version = 313)
    public static String getPackageType() {
        return ChannelConfig.packageType;
    }

    /**
     * The isEnable methods negate a ChannelConfig hide flag, except isEnableSmsLogin, which reads
     * enableSmsLogin directly. isEnableQrLogin shares hideQrCode with
     * HostApplicationUtils.hideQrCode, so it is always the opposite of that method's result.
     */
    @NewProxy(version = 313)
    public static boolean isEnableLogin() {
        return !ChannelConfig.hideLogin;
    }

    @NewProxy(version = 313)
    public static boolean isEnableQrLogin() {
        return !ChannelConfig.hideQrCode;
    }

    @NewProxy(version = 313)
    public static boolean isEnableSmsLogin() {
        return ChannelConfig.enableSmsLogin;
    }

    @NewProxy(version = 313)
    public static boolean isEnableSearch() {
        return !ChannelConfig.hideSearch;
    }

    /**
     * Branch and commit are literals in the code, not read at run time, so they change only when
     * this source changes.
     */
    @NewProxy(version = 313)
    public static String getGitBranchName() {
        return "release/394";
    }

    @NewProxy(version = 313)
    public static String getGitCommitId() {
        return "11d9d221fe1f8ae2a52a8fd7cebf65447379b4f1";
    }
}
