/*
 * Converts X.509 certificates between PEM text, DER bytes and certificate objects, and reads CA
 * status, self-issuance and the common name from them. The methods keep no state and do not call
 * one another. Parsing goes through a new X.509 CertificateFactory each time, while PEM output is
 * built by hand from the DER encoding.
 */
package com.callazo.green.comm.bacnetsc.api.tools;

import com.callazo.green.comm.bacnetsc.common.SCUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collection;

/**
 * Provide help reading and writing certificates.
 *
 * @see KeyToolHelper
 */
public class CertficateHelper
{
    public X509Certificate parsePem(String pem) throws CertificateException
    {
        // Trimming strips surrounding whitespace so that the PEM header comes first.
        final String trimmedPem = pem.trim();
        final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        SCUtil.debug("ParsePem using provider " + certificateFactory.getProvider().getName());
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(trimmedPem.getBytes(StandardCharsets.UTF_8));
        return (X509Certificate)certificateFactory.generateCertificate(byteArrayInputStream);
    }

    public String generatePem(X509Certificate cert) throws CertificateEncodingException
    {
        final byte[]        lineSeparator = new byte[]{'\n'};
        // The MIME encoder writes 64-character lines joined by '\n' and adds none after the last
        // line, hence the leading '\n' in endCert; a 1000-byte DER encoding gives 1336 characters,
        // which is 20 full lines plus one of 56.
        final Base64.Encoder wrapEncoder = Base64.getMimeEncoder(64, lineSeparator);
        final String        certBegin = "-----BEGIN CERTIFICATE-----\n";
        final String        endCert = "\n-----END CERTIFICATE-----";
        final byte[]        derCert = cert.getEncoded();
        final String        pemCertPre = new String(wrapEncoder.encode(derCert), StandardCharsets.UTF_8);
        return certBegin + pemCertPre + endCert;
    }

    public Collection<X509Certificate> loadCertificates(InputStream is) throws CertificateException
    {
        final CertificateFactory cf = CertificateFactory.getInstance("X.509");
        SCUtil.debug("LoadCertificates using provider " + cf.getProvider().getName());
        return (Collection<X509Certificate>)cf.generateCertificates(is);
    }

    public String rebuildPemString(String pem) throws CertificateException
    {
        final String trimmedPem = pem.trim();
        final String[] parts = trimmedPem.split("\\s");
        // The minimum is two header words, two body parts and two footer words; "-----BEGIN
        // CERTIFICATE----- AAAA BBBB -----END CERTIFICATE-----" comes back with AAAA and BBBB on
        // lines of their own.
        if (parts.length < 6) throw new CertificateException("pem format - too few parts");
        final StringBuilder builder = new StringBuilder();
        builder.append(parts[0]).append(' ').append(parts[1]).append('\n');
        for (int i = 2; i < parts.length - 2; i++) {
            builder.append(parts[i]).append('\n');
        }
        builder.append(parts[parts.length - 2]).append(' ').append(parts[parts.length - 1]);
        return builder.toString();
    }

    public boolean isPemCert(String pem)
    {
        final String trimmedPem = pem.trim();
        return trimmedPem.startsWith("-----BEGIN CERTIFICATE-----") &&
            trimmedPem.endsWith("-----END CERTIFICATE-----");
    }

    public boolean isCA(X509Certificate cert)
    {
        boolean[] keyUsage = cert.getKeyUsage();
        // keyUsage is null when the extension is absent, index 5 is the keyCertSign bit, and
        // getBasicConstraints gives -1 unless the certificate is marked as a CA, so all three must
        // hold.
        return (keyUsage != null) && keyUsage[5] && (cert.getBasicConstraints() >= 0);
    }

    public boolean isSelfSigned(X509Certificate cert)
    {
        // Only the issuer and subject names are compared; no signature is verified.
        return cert.getIssuerDN().equals(cert.getSubjectDN());
    }

    public String getCN(X509Certificate cert)
    {
        final String dn = cert.getSubjectDN().getName();
        final String[] split = dn.split(",");
        // Takes the first comma-separated part and drops its first three characters, so "CN=Device
        // 7, O=Site" gives "Device 7".
        return split[0].substring(3).trim();
    }
}
