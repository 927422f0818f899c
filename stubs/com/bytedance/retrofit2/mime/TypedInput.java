/* Stand-in for the outside SDK interface com.bytedance.retrofit2.mime.TypedInput (a readable body with a mime type); only the members this project calls. */
package com.bytedance.retrofit2.mime;

import java.io.IOException;
import java.io.InputStream;

public interface TypedInput {
    String mimeType();

    /** Length in bytes, or -1 when unknown. */
    long length();

    InputStream in() throws IOException;
}
