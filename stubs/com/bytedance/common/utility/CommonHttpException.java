/* Stand-in for the outside SDK class com.bytedance.common.utility.CommonHttpException (HTTP failure carrying the status code); only the members this project calls. */
package com.bytedance.common.utility;

public class CommonHttpException extends Exception {
    private final int statusCode;

    public CommonHttpException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return super.toString() + " (status " + statusCode + ")";
    }
}
