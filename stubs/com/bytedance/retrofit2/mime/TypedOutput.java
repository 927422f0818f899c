/* Stand-in for the outside SDK interface com.bytedance.retrofit2.mime.TypedOutput (a request body that writes itself out); only the members the project and this stand-in use. */
package com.bytedance.retrofit2.mime;

import java.io.IOException;
import java.io.OutputStream;

public interface TypedOutput {
    /** File name for a multipart part, or null. */
    String fileName();

    String mimeType();

    long length();

    void writeTo(OutputStream out) throws IOException;
}
