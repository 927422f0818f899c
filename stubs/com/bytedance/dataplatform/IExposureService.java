/* Stand-in for the outside SDK interface com.bytedance.dataplatform.IExposureService (told which experiment versions are in use); only the members this project calls. */
package com.bytedance.dataplatform;

public interface IExposureService {
    void expose(String version);
}
