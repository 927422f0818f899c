/* Stand-in for the outside SDK interface com.bytedance.services.apm.api.IFileUploadCallback (result of a file upload); only the members this project calls. */
package com.bytedance.services.apm.api;

public interface IFileUploadCallback {
    void onSuccess();

    void onFail(String errorMessage);
}
