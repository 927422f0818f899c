/* Stand-in for the outside SDK interface com.bytedance.dataplatform.INetService (HTTP GET given to the experiment manager); only the members this project calls. */
package com.bytedance.dataplatform;

public interface INetService {
    String request(String url);
}
