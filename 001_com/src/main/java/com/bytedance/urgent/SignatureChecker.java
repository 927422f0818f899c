/*
 * Hashes files to lowercase hex MD5 and checks that a patch archive is signed with the same
 * certificates as the installed app. verifySignature opens the archive as a jar and fully reads
 * the first .dex entry so its certificates become available. It compares them by position with the
 * package signatures, then requires every .dex entry to carry the same certificate set. Any
 * exception makes it return false.
 */
package com.bytedance.urgent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class SignatureChecker {
    private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    private static String toHex(byte[] bytes) {
        if (bytes == null) {
            throw new NullPointerException("bytes is null");
        } else {
            return toHexRange(bytes, 0, bytes.length);
        }
    }

    /**
     * Writes two lowercase hex chars per byte, high nibble first. Example: byte 0xA3 (-93) masks
     * to 163; 163>>4 = 10 gives 'a' and 163&15 = 3 gives '3'. It throws IndexOutOfBoundsException
     * when start is negative or start+len runs past the array.
     */
    private static String toHexRange(byte[] bytes, int start, int len) {
        if (bytes == null) {
            throw new NullPointerException("bytes is null");
        } else {
            if (start >= 0 && start + len <= bytes.length) {
                char[] buf = new char[len * 2];
                int index = 0;

                for (int i = 0; i < len; ++i) {
                    int byteHex = bytes[i + start] & 255;
                    buf[index++] = HEX_DIGITS[byteHex >> 4];
                    buf[index++] = HEX_DIGITS[byteHex & 15];
                }

                return com.alvabex.jupiter.StringFactory.newString(buf, 0, len * 2);
            } else {
                throw new IndexOutOfBoundsException();
            }
        }
    }

    /**
     * Returns the 16-byte digest as 32 lowercase hex chars, or null if the file cannot be opened
     * or read.
     */
    static String fileMd5(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            if (digest == null) return null;
            FileInputStream is = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len = 0;
            // Reading stops at the first read that returns 0 or -1.
            while ((len = is.read(buffer, 0, buffer.length)) > 0) {
                digest.update(buffer, 0, len);
            }
            is.close();
            return toHex(digest.digest());
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressLint("PackageManagerGetSignatures")
    static boolean verifySignature(Context context, File archiveFile) {
        PackageManager packageManager = context.getPackageManager();
        JarFile apkFile = null;
        boolean result = false;
        try {
            //获取app的签名列表
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo == null || packageInfo.signatures == null || packageInfo.signatures.length == 0) {
                return false;
            }
            apkFile = new JarFile(archiveFile);
            // Only the first .dex entry in jar order serves as the reference certificate set.
            JarEntry jarEntry = findDexEntry(apkFile);
            if (jarEntry == null) {
                return false;
            }
            //获取新包dex签名
            Certificate[] dexCertificates = getDexCertificates(apkFile, jarEntry);
            // Both the count and each position must match, so the same certificates in a different
            // order fail.
            if (dexCertificates == null || dexCertificates.length != packageInfo.signatures.length) {
                return false;
            }
            for (int i = 0, size = packageInfo.signatures.length; i < size; i++) {
                byte[] app = packageInfo.signatures[i].toByteArray();
                byte[] other = (dexCertificates[i]).getEncoded();
                boolean equals = Arrays.equals(app, other);
                if (!equals) {
                    return false;
                }
            }
            // Every .dex entry, the reference one included, must carry a certificate array equal
            // element by element to the reference array.
            for (Enumeration<JarEntry> entries = apkFile.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.getName().endsWith(".dex") && !Arrays.equals(dexCertificates, getDexCertificates(apkFile, entry))) {
                    return false;
                }
            }
            result = true;

        } catch (Throwable e) {
        } finally {
            closeQuietly(apkFile);
        }
        return result;
    }

    /**
     * find entry that file name end with ".dex"
     */
    private static JarEntry findDexEntry(JarFile jar) {
        for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
            JarEntry entry = entries.nextElement();
            String entryName = entry.getName();
            if (entryName.endsWith(".dex")) {
                return entry;
            }
        }
        return null;
    }

    /**
     * A JarEntry reports its certificates only after its stream has been read to the end, so the
     * data is read and discarded before asking. Returns null on any error.
     */
    private static Certificate[] getDexCertificates(JarFile apkFile, JarEntry jarEntry) {
        InputStream is = null;
        try {
            is = apkFile.getInputStream(jarEntry);
            byte[] buffer = new byte[1024];
            while (is.read(buffer) > 0) {
            }
            is.close();
            return jarEntry.getCertificates();
        } catch (Throwable e) {
        } finally {
            closeQuietly(is);
        }
        return null;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable e) {
            }
        }
    }

}
