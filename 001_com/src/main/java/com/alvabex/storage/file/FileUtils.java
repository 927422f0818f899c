package com.alvabex.storage.file;

import java.io.File;

public class FileUtils {

    /**
     * Deletes the file, or the directory with everything in it. Deletion goes on past a file that
     * cannot be deleted; a missing file is ignored.
     */
    public static void deleteFiles(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFiles(child);
            }
        }
        file.delete();
    }
}
