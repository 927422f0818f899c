/* Stand-in for the outside SDK interface com.monitor.cloudmessage.upload.callback.FileListProvider (supplies the files of an upload); only the members this project implements. */
package com.monitor.cloudmessage.upload.callback;

import java.util.List;

public interface FileListProvider {
    List<String> getFiles();
}
