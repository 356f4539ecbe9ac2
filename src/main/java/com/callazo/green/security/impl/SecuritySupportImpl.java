/*
 * Installs the add-on-aware policy and verifies jars against the certificate authority chosen for
 * the given Authority.
 */
package com.callazo.green.security.impl;

import com.callazo.green.security.Authority;
import com.callazo.green.security.SecuritySupport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.security.Policy;

public class SecuritySupportImpl extends SecuritySupport {
    private Path addonsDir;

    public synchronized void init(File addonsDir) {
        this.addonsDir = addonsDir.toPath();
        CJPolicy policy = new CJPolicy(addonsDir);
        Policy.setPolicy(policy);
    }

    public boolean verifyAuthorized(Authority authority, File file) throws IOException {
        // addonsDir stays null until init runs; in that case user-signed add-ons find no
        // certificates and fail verification.
        return new JarVerifier().verifyAuthorized(file, CertificateAuthority.get(authority, addonsDir));
    }

}
