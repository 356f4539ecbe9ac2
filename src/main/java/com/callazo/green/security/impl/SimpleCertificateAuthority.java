package com.callazo.green.security.impl;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * Authority whose verifying certificate is an X.509 resource on the class path (e.g. "addon.cer"),
 * looked up beside this class first and then at the root of the class path. Without the resource
 * there is no certificate, and nothing is authorized.
 */
public class SimpleCertificateAuthority extends CertificateAuthority {

    private final String resourceName;

    SimpleCertificateAuthority(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getResourceName() {
        return resourceName;
    }

    @Override
    public Certificate loadCertificate() throws IOException, CertificateException {
        // A null or empty name means no certificate, so nothing is authorized.
        if (resourceName == null || resourceName.isEmpty())
            return null;
        // A name without a leading "/" is resolved in this class's package; with one, at the root
        // of the class path.
        InputStream in = SimpleCertificateAuthority.class.getResourceAsStream(resourceName);
        if (in == null) {
            // The loader is null for classes of the bootstrap loader, so the system loader is
            // asked instead; loaders take names from the class path root.
            ClassLoader loader = SimpleCertificateAuthority.class.getClassLoader();
            in = loader == null ? ClassLoader.getSystemResourceAsStream(resourceName) : loader.getResourceAsStream(resourceName);
        }
        if (in == null)
            return null;
        // Closing the buffered stream also closes the resource stream.
        try (InputStream is = new BufferedInputStream(in)) {
            // Only the first certificate in the resource is read; unparsable content throws
            // CertificateException.
            return CertificateFactory.getInstance("X.509").generateCertificate(is);
        }
    }
}
