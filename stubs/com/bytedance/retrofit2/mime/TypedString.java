/* Stand-in for the outside SDK class com.bytedance.retrofit2.mime.TypedString (a UTF-8 text body); only the members this project calls. */
package com.bytedance.retrofit2.mime;

import java.nio.charset.StandardCharsets;

public class TypedString extends TypedByteArray {
    public TypedString(String string) {
        super("text/plain; charset=UTF-8", string.getBytes(StandardCharsets.UTF_8));
    }
}
