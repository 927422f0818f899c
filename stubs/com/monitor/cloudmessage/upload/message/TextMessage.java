/* Stand-in for the outside SDK class com.monitor.cloudmessage.upload.message.TextMessage (a text reply to a command); only the members this project calls. */
package com.monitor.cloudmessage.upload.message;

import org.json.JSONObject;

public class TextMessage {
    private final int version;
    private final boolean encrypt;
    private final String commandId;
    private final JSONObject extra;
    private int type;
    private String content;

    public TextMessage(int version, boolean encrypt, String commandId, JSONObject extra) {
        this.version = version;
        this.encrypt = encrypt;
        this.commandId = commandId;
        this.extra = extra;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "TextMessage{command=" + commandId + ", type=" + type + ", content=" + content + "}";
    }
}
