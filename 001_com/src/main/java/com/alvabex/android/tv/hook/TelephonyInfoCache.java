/*
 * Static holders for telephony values, each paired with a long Time field. The class contains no
 * logic, so callers must keep each value and its time in step.
 */
package com.alvabex.android.tv.hook;

import android.telephony.SubscriptionInfo;

import java.util.List;

public class TelephonyInfoCache {
    public static String networkOperator;

    public static long networkOperatorTime;

    public static List<SubscriptionInfo> subscriptionInfoList;

    public static long subscriptionInfoTime;

    public static String simIccId;

    public static long simIccIdTime;

    public static String simOperator;

    public static long simOperatorTime;
}
