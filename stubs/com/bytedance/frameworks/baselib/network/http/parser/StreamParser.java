/* Stand-in for the outside SDK class com.bytedance.frameworks.baselib.network.http.parser.StreamParser (reads and closes response streams); only the members this project calls. */
package com.bytedance.frameworks.baselib.network.http.parser;

import com.bytedance.frameworks.baselib.network.http.RequestHandler;
import com.bytedance.frameworks.baselib.network.http.util.DownloadFileTooLargeException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public final class StreamParser {
    private StreamParser() {
    }

    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Reads the whole stream. With maxLength above 0, a longer body aborts the request through the
     * handler and throws DownloadFileTooLargeException. A null stream gives null.
     */
    public static byte[] stream2ByteArray(int maxLength, InputStream in, long length, RequestHandler handler) throws IOException {
        if (in == null) {
            return null;
        }
        if (maxLength > 0 && length > maxLength) {
            abort(handler);
            throw new DownloadFileTooLargeException("length " + length + " is over " + maxLength);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 && length < (1 << 24) ? (int) length : 8192);
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            if (maxLength > 0 && out.size() > maxLength) {
                abort(handler);
                throw new DownloadFileTooLargeException("body is over " + maxLength + " bytes");
            }
        }
        return out.toByteArray();
    }

    private static void abort(RequestHandler handler) {
        if (handler != null) {
            try {
                handler.abort();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Whether a content type names the SDK's private binary encoding. This stand-in knows no such
     * encoding, so it always answers false.
     */
    public static boolean testIsSSBinary(String contentType) {
        return false;
    }

    /** Counterpart of testIsSSBinary: with no private encoding known, the data is left unchanged. */
    public static void decodeSSBinary(byte[] data, int length) {
    }
}
