/* Stand-in for the outside SDK class com.monitor.cloudmessage.upload.message.HeapDumpMessage (a file upload answering a command, of the file type it names: heap dumps, log files); only the members this project calls. */
package com.monitor.cloudmessage.upload.message;

import com.monitor.cloudmessage.upload.callback.FileListProvider;

import org.json.JSONObject;

public class HeapDumpMessage {
    private final String fileType;
    private final int version;
    private final boolean encrypt;
    private final String commandId;
    private final FileListProvider files;
    private final JSONObject extra;
    private boolean flag;

    public HeapDumpMessage(String fileType, int version, boolean encrypt, String commandId,
                           FileListProvider files, JSONObject extra) {
        this.fileType = fileType;
        this.version = version;
        this.encrypt = encrypt;
        this.commandId = commandId;
        this.files = files;
        this.extra = extra;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    @Override
    public String toString() {
        return "HeapDumpMessage{" + fileType + ", command=" + commandId + ", files="
                + (files != null ? files.getFiles() : null) + ", flag=" + flag + "}";
    }
}
