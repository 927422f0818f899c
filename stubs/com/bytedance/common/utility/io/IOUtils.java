/* Stand-in for the outside SDK class com.bytedance.common.utility.io.IOUtils (quiet close); only the members this project calls. */
package com.bytedance.common.utility.io;

import java.io.Closeable;

public class IOUtils {
    public static void close(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }
}
