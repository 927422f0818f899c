/* Stand-in for the outside SDK class com.bytedance.common.utility.StringUtils (small string helpers); only the members this project calls. */
package com.bytedance.common.utility;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class StringUtils {
    private static final byte XOR_KEY = 0x5A;
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** e.g. 1536 gives "1.5KB". */
    public static String bytesToHuman(long bytes) {
        if (bytes < 1024) return bytes + "B";
        String[] units = {"KB", "MB", "GB", "TB", "PB"};
        double v = bytes;
        int i = -1;
        while (v >= 1024 && i < units.length - 1) {
            v /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.1f%s", v, units[i]);
    }

    /** UTF-8 bytes XORed with a fixed key, written as lowercase hex; decryptWithXor undoes it. */
    public static String encryptWithXor(String text) {
        if (text == null) return null;
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        char[] out = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            int v = (b[i] ^ XOR_KEY) & 0xff;
            out[i * 2] = HEX[v >>> 4];
            out[i * 2 + 1] = HEX[v & 0xf];
        }
        return new String(out);
    }

    /** Returns null for text that is not what encryptWithXor produces. */
    public static String decryptWithXor(String hex) {
        if (hex == null || (hex.length() & 1) != 0) return null;
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) return null;
            b[i] = (byte) (((hi << 4) | lo) ^ XOR_KEY);
        }
        return new String(b, StandardCharsets.UTF_8);
    }
}
