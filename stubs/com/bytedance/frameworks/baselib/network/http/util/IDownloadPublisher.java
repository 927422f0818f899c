/* Stand-in for the outside SDK interface com.bytedance.frameworks.baselib.network.http.util.IDownloadPublisher (download progress listener); the project only passes it along. */
package com.bytedance.frameworks.baselib.network.http.util;

public interface IDownloadPublisher<T> {
}
