/* Stand-in for the outside SDK class com.monitor.cloudmessage.handler.impl.CloudRequest (the request a remote command arrived in); only the members this project uses. */
package com.monitor.cloudmessage.handler.impl;

public class CloudRequest {
    public CloudRequest() {
    }
}
