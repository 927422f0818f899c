/* Stand-in for the outside SDK class com.bytedance.common.utility.SignUtils (reads an APK's signing certificate); only the members this project calls. */
package com.bytedance.common.utility;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class SignUtils {
    /** Encoded first signing certificate of the APK at the path (read from its signed manifest entry), or null. */
    public static byte[] getApkSignature(String apkPath) {
        if (apkPath == null) return null;
        try (JarFile jar = new JarFile(apkPath, true)) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            if (entry == null) return null;
            byte[] buf = new byte[8192];
            try (InputStream in = jar.getInputStream(entry)) {
                while (in.read(buf) != -1) {
                    // certificates are only known once the entry is fully read
                }
            }
            Certificate[] certs = entry.getCertificates();
            if (certs == null || certs.length == 0) return null;
            return certs[0].getEncoded();
        } catch (Exception e) {
            return null;
        }
    }
}
