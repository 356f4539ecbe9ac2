/*
 * Checks that a jar file is fully signed by certificates that a given CertificateAuthority
 * accepts. The jar is streamed once, skipping META-INF signature files and directories. Each
 * remaining entry is read to its end so that its signers are known, and the check fails on the
 * first entry without an accepted certificate. The jar passes only if every name listed in the
 * manifest was met as an entry.
 */
package com.callazo.green.security.impl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

public class JarVerifier {
    /**
     * Matches the META-INF directory itself and its manifest and signature files, with or without
     * a leading slash, in any case; for example meta-inf/CERT.rsa matches but META-INF/services/x
     * does not.
     */
    private static final Pattern UNSIGNED_FILES_PATTERN = Pattern.compile("/?META-INF/(?:MANIFEST\\.MF|.*\\.SF|.*\\.RSA|.*\\.DSA|.*\\.EC)?", Pattern.CASE_INSENSITIVE);
    private static final String JDK_JAR_DISABLED_ALGORITHMS = "jdk.jar.disabledAlgorithms";

    public boolean verifyAuthorized(File file, CertificateAuthority ca) throws IOException {
        String saveDisabledAlg = Security.getProperty(JDK_JAR_DISABLED_ALGORITHMS);
        // The jar disabled-algorithm list is emptied for the length of this call, and the saved
        // value is put back in finally.
        Security.setProperty(JDK_JAR_DISABLED_ALGORITHMS, "");
        try {
            try (JarInputStream is = new JarInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                byte[] buf = new byte[8192];
                Manifest manifest = is.getManifest();
                if (manifest == null) {
                    return false;
                }

                JarEntry entry;
                Set<String> manifestEntries = manifest.getEntries().keySet();
                while ((entry = is.getNextJarEntry()) != null) {
                    if (UNSIGNED_FILES_PATTERN.matcher(entry.getName()).matches()) {
                        // skip all meta-inf files above
                        continue;
                    }

                    if (entry.isDirectory()) {
                        continue;
                    }

                    // Removing a name from the key set also removes it from the manifest's entry
                    // map, so names still left at the end were listed but never found.
                    manifestEntries.remove(entry.getName());

                    // the entry must be read fully before its certificates are available
                    //noinspection StatementWithEmptyBody
                    while (is.read(buf, 0, buf.length) != -1) {
                    }

                    Certificate[] entryCerts = entry.getCertificates();
                    if (entryCerts == null || !ca.isAuthorized(entryCerts)) {
                        return false;
                    }
                }

                return manifestEntries.isEmpty();
            }
        }
        finally {
            Security.setProperty(JDK_JAR_DISABLED_ALGORITHMS, saveDisabledAlg);
        }
    }
}
