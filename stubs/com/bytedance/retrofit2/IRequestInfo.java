/* Stand-in for the outside SDK interface com.bytedance.retrofit2.IRequestInfo (a call that exposes its request record); only the members this project calls. */
package com.bytedance.retrofit2;

public interface IRequestInfo {
    Object getRequestInfo();
}
