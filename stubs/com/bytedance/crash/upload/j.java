/* Stand-in for the outside SDK interface com.bytedance.crash.upload.j (rewrites an upload request URL); only the members this project implements. */
package com.bytedance.crash.upload;

public interface j {
    String a(String url, byte[] body);
}
