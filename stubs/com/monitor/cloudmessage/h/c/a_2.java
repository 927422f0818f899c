/* Stand-in for the outside SDK class com.monitor.cloudmessage.h.c.a_2 (holds the file-upload url of the remote-command module); only the members this project uses. */
package com.monitor.cloudmessage.h.c;

public final class a_2 {
    public static String a;

    private a_2() {
    }
}
