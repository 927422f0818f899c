/*
 * Deletes a file or a directory tree depth first, removing children before their parent.
 */
package com.alvabex.android.common.businesslib.common.network;

import java.io.File;
import java.io.FilenameFilter;

public class FileUtils2 {
    public static boolean deleteRecursively(File f) {
        return deleteRecursively(f, null);
    }

    public static boolean deleteRecursively(File f, FilenameFilter filter) {
        // A missing path returns false.
        if (!f.exists())
            return false;
        if (f.isDirectory()) {
            // Entries the filter rejects are skipped and left in place, so deleting this directory
            // afterwards fails.
            String[] children = f.list(filter);
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    // The first failing child stops the walk, and entries already deleted stay
                    // deleted.
                    if (!deleteRecursively(new File(f, children[i]), filter)) {
                        return false;
                    }
                }
            }
        }
        return f.delete();
    }
}
