/* Stand-in for the outside SDK class com.ss.android.socialbase.downloader.exception.BaseException (a download failure with a code); only the members this project calls. */
package com.ss.android.socialbase.downloader.exception;

public class BaseException extends Exception {
    private final int errorCode;

    public BaseException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
