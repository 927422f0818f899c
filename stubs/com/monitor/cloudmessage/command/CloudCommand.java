/* Stand-in for the outside SDK class com.monitor.cloudmessage.command.CloudCommand (one remote command: its id, its type and its parameters); only the members this project and the stand-in manager call. */
package com.monitor.cloudmessage.command;

import org.json.JSONObject;

public class CloudCommand {
    private final String id;
    private final String type;
    private final JSONObject params;

    public CloudCommand(String id, String type, JSONObject params) {
        this.id = id;
        this.type = type;
        this.params = params != null ? params : new JSONObject();
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public JSONObject getParams() {
        return params;
    }
}
