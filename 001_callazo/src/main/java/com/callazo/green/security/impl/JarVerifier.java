package com.callazo.green.security.impl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

/**
 * Helps verify that a jar is properly signed using an authorized certificate
 */
public class JarVerifier {

    /**
     * Manifest, signature files and the META-INF directory itself are excluded, since the signing
     * process leaves them unsigned.
     */
    private static final Pattern UNSIGNED_FILES_PATTERN = Pattern.compile("/?META-INF/(?:MANIFEST\\.MF|.*\\.SF|.*\\.RSA|.*\\.DSA|.*\\.EC)?", Pattern.CASE_INSENSITIVE);

    /**
     * Checks to see if a given file is a jar with all entries being authorized using the specified certificate authority
     *
     *
     * @param file the file to check for authorization
     * @param ca the certificate authority to check against
     * @return true if file is authorized
     * @throws IOException if the file cannot be opened
     */
    @SuppressWarnings("RedundantIfStatement")
    public boolean verifyAuthorized(File file, CertificateAuthority ca) throws IOException {
        // A SecurityException thrown while reading, such as from a digest or signature mismatch,
        // is caught below and reported as not authorized rather than propagated.
        try (JarInputStream jarStream = new JarInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            final byte[] buf = new byte[8*1024];

            final Manifest manifest = jarStream.getManifest();

            // A jar without a manifest cannot carry signatures, so it is rejected.
            if (manifest == null)
                return false;

            // used to keep track of files in the manifest that aren't actually in the jar
            final Set<String> manifestEntries = manifest.getEntries().keySet();

            JarEntry entry;
            while ((entry = jarStream.getNextJarEntry()) != null) {

                // we don't bother checking these, they will not actually be executed
                if (UNSIGNED_FILES_PATTERN.matcher(entry.getName()).matches())
                    continue;

                // skip directories
                if (entry.isDirectory())
                    continue;

                // Removing from the key set view also removes the entry from the manifest's map,
                // so the set shrinks to only names never seen in the jar.
                manifestEntries.remove(entry.getName());

                // read all data in the file so that the jar can verify the signature of each entry after reaching end of file
                //noinspection StatementWithEmptyBody
                while (jarStream.read(buf, 0, buf.length) != -1) {}

                // verify signature
                final Certificate[] entryCerts = entry.getCertificates();

                // Certificates are only available after the entry has been read to the end; a null
                // array means the entry is unsigned.
                if (entryCerts == null || !ca.isAuthorized(entryCerts))
                    return false;
            }

            // found entries in the manifest that didn't have corresponding files in the jar
            if (!manifestEntries.isEmpty())
                return false;

            return true;
        } catch (SecurityException ex) {
            return false;
        }
    }
}
