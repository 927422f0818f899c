/* Stand-in for the outside SDK class com.bytedance.apm.report.FileUploadServiceImpl (uploads files to the monitor's server); only the members this project calls. */
package com.bytedance.apm.report;

import android.util.Log;

import com.bytedance.services.apm.api.IFileUploadCallback;

import org.json.JSONObject;

import java.util.List;

public class FileUploadServiceImpl {
    /** No upload service is present: the request is logged and the callback told it failed. */
    public void uploadFiles(String aid, String deviceId, String type, List<String> filePaths, String message,
                            JSONObject queryParams, IFileUploadCallback callback) {
        Log.d("FileUploadService", "upload not available: type=" + type + ", files=" + filePaths);
        if (callback != null) {
            callback.onFail("file upload service not available");
        }
    }
}
