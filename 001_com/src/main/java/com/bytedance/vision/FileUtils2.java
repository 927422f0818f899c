package com.bytedance.vision;

import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File helpers of the vision core: the plugin dirs under the base dir are collected, zipped and
 * deleted for reporting.
 */
final class FileUtils2 {

    private static final String ZIP_SUFFIX = ".vision.zip";

    /**
     * Deletes a file, or a directory with everything in it.
     */
    static void delete(File file) {
        if (file == null) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Writes the files into a new zip at zipped; a directory is stored with its whole content
     * under its own name. A failure leaves no zip behind.
     */
    static void compressFile(File zipped, File... files) {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipped))) {
            for (File file : files) {
                addToZip(out, file, file.getName());
            }
        } catch (IOException e) {
            zipped.delete();
        }
    }

    private static void addToZip(ZipOutputStream out, File file, String entryName) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addToZip(out, child, entryName + "/" + child.getName());
                }
            }
            return;
        }
        out.putNextEntry(new ZipEntry(entryName));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        out.closeEntry();
    }

    /**
     * True when dir exists as a directory or could be created.
     */
    static boolean ensureDir(File dir) {
        if (dir == null) {
            return false;
        }
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Adds the entries directly under dir that hold something: non-empty files and directories
     * with content. Zips made earlier are left out.
     */
    static void collectFiles(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.getName().endsWith(ZIP_SUFFIX)) {
                continue;
            }
            if (child.isDirectory()) {
                String[] content = child.list();
                if (content != null && content.length > 0) {
                    out.add(child);
                }
            } else if (child.length() > 0) {
                out.add(child);
            }
        }
    }

    /**
     * The frame the main thread is running at the moment, or "" when it cannot be read.
     */
    static String getTop() {
        StackTraceElement[] stack = Looper.getMainLooper().getThread().getStackTrace();
        return stack.length > 0 ? stack[0].toString() : "";
    }
}
