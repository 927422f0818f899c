/* Stand-in for the outside SDK class com.monitor.cloudmessage.CloudMessageWidget (the remote-command add-on handed to the monitoring start config); only the members this project calls. */
package com.monitor.cloudmessage;

public class CloudMessageWidget {
    public CloudMessageWidget() {
    }
}
