/*
 * Declares one nested interface, OnRequestPermissionsResultCallback, which has no methods.
 */
package com.alvabex.android.tv.hostbase;

public class PermissionActivityCompat {
    public interface OnRequestPermissionsResultCallback {
    }
}
