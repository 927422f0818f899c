/*
 * Declares one nested interface, RequestPermissionsRequestCodeValidator, which has no methods.
 */
package com.alvabex.android.tv.hostbase;

public class ActivityCompatApi23 {
    public interface RequestPermissionsRequestCodeValidator {
    }
}
