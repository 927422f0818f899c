/*
 * Provides the file helpers for plugin archives: recursive deletion, zip extraction into a
 * directory, single-file copy, whole-file reads and UTF-8 writes, and a signature check.
 * checkSignature passes through isAllowed, which either accepts at once on the ChannelConfig flag
 * or calls matchesSignature; that compares the host app's signing certificates with those on the
 * first .dex entry found in the plugin jar. Every method reports failure through a false, null or
 * silent return rather than an exception, so callers must check results.
 */
package com.veldavia.builddependencies.fixer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.alvabex.android.common.businesslib.channel.ChannelConfig;
import com.alvabex.jupiter.StringCodec;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class ApkFileUtils {

    /**
     * Empties a directory but keeps the directory itself; null or non-directory input does
     * nothing, and failed deletions are ignored.
     */
    static void deleteContents(File dir) {
        if (dir == null || !dir.isDirectory()) return;
        File[] content = dir.listFiles();
        if (content != null) {
            for (File file : content) {
                deleteRecursively(file);
            }
        }
    }

    /**
     * Children are removed before their parent because File.delete fails on a non-empty directory;
     * no result is reported, so a partly deleted tree is possible.
     */
    static void deleteRecursively(File file) {
        if (file == null) return;
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursively(child);
                }
            }
            file.delete();
        }
    }



    /**
     * Creates targetDir when it is missing and returns silently when source is not a regular file
     * or targetDir exists as a plain file; existing files with the same entry names are
     * overwritten.
     */
    static void unzip(File source, File targetDir) {
        if (source == null || !source.exists() || !source.isFile() || targetDir == null) return;
        if (targetDir.exists() && !targetDir.isDirectory()) return;
        if (!targetDir.exists() && !targetDir.mkdirs()) return;

        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new FileInputStream(source));
            ZipEntry entry;
            byte[] buffer = new byte[1024];
            while ((entry = zis.getNextEntry()) != null) {
                File targetFile = new File(targetDir, entry.getName());
                // Entries whose names resolve outside targetDir, such as "../x", are skipped; an
                // IOException from the canonical-path lookup ends the whole extraction through the
                // outer catch.
                if (!isInside(targetDir, targetFile)) {
                    zis.closeEntry();
                    continue;
                }
                if (entry.isDirectory()) {
                    targetFile.mkdirs();
                    zis.closeEntry();
                    continue;
                }
                File targetParent = targetFile.getParentFile();
                // A parent folder that cannot be created aborts all remaining entries, not just
                // this one; the finally block still closes the stream.
                if (!targetParent.exists() && !targetParent.mkdirs()) return;
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(targetFile);
                    int len;
                    while ((len = zis.read(buffer, 0, buffer.length)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                } finally {
                    closeQuietly(fos);
                }
                zis.closeEntry();
            }
        } catch (IOException e) {
            // extraction stops silently on I/O errors
        } finally {
            closeQuietly(zis);
        }
    }

    /**
     * Canonical paths resolve ".." and links before comparing; the separator is appended so that a
     * sibling like "/data/app2" does not pass as inside "/data/app".
     */
    private static boolean isInside(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    /**
     * Any failure reading the host package or opening the jar counts as a mismatch, as do an empty
     * signature list, a jar with no .dex entry, or a different certificate count.
     */
    private static boolean matchesSignature(Context context, File plugin) {
        PackageManager pm = context.getPackageManager();
        Signature[] hostSigns;
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            hostSigns = pi.signatures;
        } catch (Throwable e) {
            hostSigns = null;
        }
        if (hostSigns == null || hostSigns.length == 0) return false;
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(plugin);
            JarEntry entry = findDexEntry(jarFile);
            if (entry == null) return false;
            Certificate[] certs = getEntryCertificates(jarFile, entry);
            if (certs == null || certs.length != hostSigns.length) return false;
            int len = hostSigns.length;
            // Certificates are compared position by position, so the same set in another order
            // still fails.
            for (int j = 0; j < len; j++) {
                if (!Arrays.equals(hostSigns[j].toByteArray(), certs[j].getEncoded())) {
                    return false;
                }
            }
        } catch (Throwable e) {
            return false;
        } finally {
            closeQuietly(jarFile);
        }
        return true;
    }

    /**
     * Returns the first entry ending in ".dex" in the jar's enumeration order, or null when none
     * exists.
     */
    private static JarEntry findDexEntry(JarFile jar) {
        JarEntry entry;
        Enumeration<JarEntry> entryEnum = jar.entries();
        while (entryEnum.hasMoreElements()) {
            entry = entryEnum.nextElement();
            if (entry.getName().endsWith(".dex")) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Returns null for an unsigned entry or on any read error.
     */
    private static Certificate[] getEntryCertificates(JarFile jar, JarEntry entry) {
        InputStream is = null;
        try {
            is = jar.getInputStream(entry);
            // the entry has to be read fully before its certificates are available
            byte[] buff = new byte[1024];
            while (is.read(buff) > 0) ;
            is.close();
            return entry.getCertificates();
        } catch (Throwable e) {
            // null is returned below
        } finally {
            closeQuietly(is);
        }
        return null;
    }

    /**
     * Refuses to overwrite: returns false when dest already exists, and true only after every byte
     * has been written without an exception.
     */
    static boolean copyFile(File src, File dest) {
        if (src == null || dest == null || !src.exists() || !src.isFile()) return false;
        if (dest.exists()) return false;
        FileInputStream is = null;
        FileOutputStream os = null;
        try {
            is = new FileInputStream(src);
            os = new FileOutputStream(dest);
            int length;
            byte[] buff = new byte[1024];
            while ((length = is.read(buff)) > 0) {
                os.write(buff, 0, length);
            }
        } catch (Throwable e) {
            return false;
        } finally {
            closeQuietly(is);
            closeQuietly(os);
        }

        return true;
    }

    /**
     * Any Throwable from close is swallowed so cleanup in finally blocks cannot replace the
     * original result.
     */
    static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Allocates exactly file.length() bytes and reads until that many are filled or the stream
     * ends; an empty file yields a zero-length array, which is still passed to StringCodec.decode.
     */
    static String readFile(File file) {
        InputStream is = null;
        try {
            is = new FileInputStream(file);
        } catch (IOException e) {
            Log.getStackTraceString(e);
            return null;
        }
        try {
            int remaining = (int) file.length();
            int offset = 0;
            byte[] content = new byte[remaining];
            int count;
            // When remaining reaches zero, read is asked for zero bytes and returns 0, which ends
            // the loop.
            while ((count = is.read(content, offset, remaining)) > 0) {
                offset += count;
                remaining -= count;
            }
            return StringCodec.decode(content);
        } catch (IOException e) {
            Log.getStackTraceString(e);
        } finally {
            closeQuietly(is);
        }
        return null;
    }

    /**
     * Replaces any existing content; null file or text writes nothing, and an I/O failure is only
     * logged.
     */
    static void writeString(File file, String text) {
        if (file == null || text == null) return;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            Log.e("ApkFileUtils", "failed to write " + file, e);
        } finally {
            closeQuietly(fos);
        }
    }

    /**
     * Public entry point; the decision is made in isAllowed.
     */
    static boolean checkSignature(Context context, File plugin) {
        return isAllowed(context, plugin);
    }

    private static boolean isAllowed(Context context, File plugin) {
        // signature verification is skipped when the flag is set
        if (ChannelConfig.specifiedCert) {
            return true;
        }

        return matchesSignature(context, plugin);
    }
}
