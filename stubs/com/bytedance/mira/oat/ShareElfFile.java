/* Stand-in for the outside SDK class com.bytedance.mira.oat.ShareElfFile (ELF file check); only the members this project calls. */
package com.bytedance.mira.oat;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class ShareElfFile {
    /** True when the file starts with the ELF magic 0x7F 'E' 'L' 'F'. */
    public static boolean checkElfFile(File file) {
        if (file == null || !file.isFile() || file.length() < 4) {
            return false;
        }
        byte[] magic = new byte[4];
        try (InputStream in = new FileInputStream(file)) {
            if (in.read(magic) != 4) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return magic[0] == 0x7F && magic[1] == 'E' && magic[2] == 'L' && magic[3] == 'F';
    }
}
