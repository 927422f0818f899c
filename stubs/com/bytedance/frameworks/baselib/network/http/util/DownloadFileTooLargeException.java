/* Stand-in for the outside SDK class com.bytedance.frameworks.baselib.network.http.util.DownloadFileTooLargeException (a body over the allowed size); the project tests for it, this stand-in throws it. */
package com.bytedance.frameworks.baselib.network.http.util;

import java.io.IOException;

public class DownloadFileTooLargeException extends IOException {
    public DownloadFileTooLargeException(String message) {
        super(message);
    }
}
