/* Stand-in for the outside SDK class com.monitor.cloudmessage.command.CloudCommand (one remote command); only the members this project calls. */
package com.monitor.cloudmessage.command;

public class CloudCommand {
    private final String id;

    public CloudCommand(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
