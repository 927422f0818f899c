/* Stand-in for the outside SDK interface com.monitor.cloudmessage.callback.LogFileProvider (answers a remote request for log files); only the members this project implements. */
package com.monitor.cloudmessage.callback;

import com.monitor.cloudmessage.entity.ProviderResult;

import org.json.JSONObject;

import java.util.List;

public interface LogFileProvider {
    List<String> getLogFiles(long startTime, long endTime, JSONObject extra);

    ProviderResult getResult();
}
