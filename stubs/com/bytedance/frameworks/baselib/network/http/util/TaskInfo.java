/* Stand-in for the outside SDK class com.bytedance.frameworks.baselib.network.http.util.TaskInfo (state of a download task); the project only passes it along. */
package com.bytedance.frameworks.baselib.network.http.util;

public class TaskInfo {
}
