/* Stand-in for the outside SDK class com.bytedance.frameworks.baselib.network.http.exception.NoHttpResponseException (the server sent no response); the project only tests for it. */
package com.bytedance.frameworks.baselib.network.http.exception;

import java.io.IOException;

public class NoHttpResponseException extends IOException {
}
