/* Stand-in for the outside SDK class com.bytedance.frameworks.baselib.network.http.exception.ClientProtocolException (an HTTP protocol error); the project only tests for it. */
package com.bytedance.frameworks.baselib.network.http.exception;

import java.io.IOException;

public class ClientProtocolException extends IOException {
}
