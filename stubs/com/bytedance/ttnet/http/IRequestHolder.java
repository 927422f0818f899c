/* Stand-in for the outside SDK interface com.bytedance.ttnet.http.IRequestHolder (handle to abort a running request); only the members this project implements. */
package com.bytedance.ttnet.http;

public interface IRequestHolder {
    void abort();
}
