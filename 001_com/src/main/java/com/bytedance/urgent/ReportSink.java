/*
 * Declares a package-private interface that takes JSON objects in batches and can be flushed.
 */
package com.bytedance.urgent;

import java.util.List;

import org.json.JSONObject;

interface ReportSink {

    void reportBatch(List<JSONObject> items);

    void flush();
}
