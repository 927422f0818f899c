/*
 * Builds a signed archive in memory from name-to-bytes entries, and makes the app's package info
 * report the signing certificate as the app's signature, so a check comparing an archive's signer
 * with the app's own signature sees one certificate on both sides. The key store is read from the
 * test classpath, and its first alias supplies both the private key and the certificate. The
 * entries are zipped into a temporary file, and JarSigner writes the signed copy into a byte
 * buffer that is returned.
 */
package com.alvabex.android.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jdk.security.jarsigner.JarSigner;

/** An archive signed by the app's signer (the test key in untrusted-tls.p12, which the app is given as its signature). */
public final class SignedArchive {

    /**
     * Each call overwrites the package's signatures before signing, so the archive's signer and
     * the app's signature are always the same certificate; entries are written in the map's
     * iteration order.
     */
    public static byte[] of(Context context, Map<String, byte[]> entries) throws Exception {
        char[] password = "password".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = SignedArchive.class.getClassLoader().getResourceAsStream("untrusted-tls.p12")) {
            keyStore.load(in, password);
        }
        // Only the first alias is read, so the store is expected to hold a single key entry.
        String alias = keyStore.aliases().nextElement();
        Certificate cert = keyStore.getCertificate(alias);
        // Changes the mutable package info that the shadow package manager hands out, so later
        // signature lookups for this package see only this certificate.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature(cert.getEncoded())};

        // JarSigner signs from a ZipFile, which needs a file on disk, hence the unsigned copy in a
        // temporary file.
        File plain = File.createTempFile("archive", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(plain.toPath()))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
        // The signed copy is written to memory, and the certificate path passed to the signer
        // holds just the one certificate.
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        try (ZipFile zip = new ZipFile(plain)) {
            new JarSigner.Builder((PrivateKey) keyStore.getKey(alias, password),
                    CertificateFactory.getInstance("X.509").generateCertPath(Collections.singletonList(cert)))
                    .build().sign(zip, signed);
        }
        plain.delete();
        return signed.toByteArray();
    }
}
