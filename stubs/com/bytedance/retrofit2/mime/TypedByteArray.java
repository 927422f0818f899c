/* Stand-in for the outside SDK class com.bytedance.retrofit2.mime.TypedByteArray (a body held in a byte array); only the members this project calls. */
package com.bytedance.retrofit2.mime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TypedByteArray implements TypedInput, TypedOutput {
    private final String mimeType;
    private final byte[] bytes;
    private final String fileName;

    /** A null mime type is kept as null, so a Content-Type header given by the caller is not replaced. */
    public TypedByteArray(String mimeType, byte[] bytes) {
        this(mimeType, bytes, null);
    }

    public TypedByteArray(String mimeType, byte[] bytes, String fileName) {
        if (bytes == null) {
            throw new NullPointerException("bytes");
        }
        this.mimeType = mimeType;
        this.bytes = bytes;
        this.fileName = fileName;
    }

    @Override
    public String fileName() {
        return fileName;
    }

    @Override
    public String mimeType() {
        return mimeType;
    }

    @Override
    public long length() {
        return bytes.length;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(bytes);
    }

    @Override
    public InputStream in() {
        return new ByteArrayInputStream(bytes);
    }
}
