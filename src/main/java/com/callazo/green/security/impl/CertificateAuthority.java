package com.callazo.green.security.impl;

import com.callazo.green.security.Authority;

import java.io.IOException;
import java.nio.file.Path;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * Gets an instance of a CertificateAuthority by calling CertificateAuthority.get(Authority authority, Path itemDir).
 * This will return a CertificateAuthority based on the enum passed in.
 * Then call CertificateAuthority.isAuthorized(Certificate certToCheck) to check if the certificate is authorized.
 */
public abstract class CertificateAuthority {

    /**
     * Set before the load is attempted, so a failed load is never retried and getCertificate keeps
     * returning null.
     */
    private boolean certLoaded;
    private Certificate cert;

    /**
     * Gets a new CertificateAuthority object for the stated Authority item (e.g. Addon). The certificate will be
     * loaded based on the type of CertificateAuthority. User-signed add-ons load certificates from the item
     * directory; all others load certificates stored as resources.
     *
     * @param authority the authority item to verify (e.g. Addon)
     * @param itemDir the directory searched for user-supplied certificates
     * @return a new verifying CertificateAuthority
     */
    public static CertificateAuthority get(Authority authority, Path itemDir) {
        switch (authority) {
            case ADDON:
                return new SimpleCertificateAuthority("addon.cer");
            case ADDON_LICENSE:
                return new SimpleCertificateAuthority("addon-license.cer");
            case BUILTIN:
                return new SimpleCertificateAuthority("builtin.cer");
            case UPDATE:
                return new SimpleCertificateAuthority("update.cer");
            case USER_SIGNED_ADDON:
                return new UserSuppliedCertificateAuthority(itemDir);
            case BUILTIN_LICENSE:
                // Same resource as ADDON_LICENSE.
                return new SimpleCertificateAuthority("addon-license.cer");
            default:
                // fallback for an authority without a certificate
                return new SimpleCertificateAuthority("");
        }
    }

    /**
     * Gets the certificate for this authority object. Attempts will be made to load the certificate from storage
     * if not yet loaded. null will be returned if any problems occur.
     *
     * @return the certificate for this authority or null if not available.
     */
    public synchronized Certificate getCertificate() {
        // Loads at most once per instance; synchronized so concurrent callers do not load twice.
        if(!certLoaded){
            certLoaded = true;
            try {
                cert = loadCertificate();
            } catch (IOException | CertificateException e) {
                // going to return null anyway
            }
        }
        return cert;
    }

    /**
     * Loads a certificate from storage. This method is called by getCertificate so users should not call directly.
     *
     * @return the verifying certificate
     * @throws IOException for I/O errors
     * @throws CertificateException for any errors parsing the certificate
     */
    public abstract Certificate loadCertificate() throws IOException, CertificateException;

    /**
     * Authorized if equal to the loaded certificate or signed by its key. With no loaded
     * certificate, nothing is authorized. Any failure in verify, such as a wrong key or an
     * unsupported algorithm, yields false.
     */
    boolean isAuthorizedInternal(Certificate certToCheck){
        Certificate cert = getCertificate();
        if(cert == null)
            return false;
        if(certToCheck.equals(cert))
            return true;

        try {
            certToCheck.verify(cert.getPublicKey());
            return true;
        } catch (Exception e) {
            // eat the exception, certificate is not valid for some reason.
        }

        return false;
    }

    /**
     * Checks to see if the supplied certificate passed to this method is authorized. A certificate is considered
     * authorized if it is either the loaded verifying certificate or it is issued by (e.g. signed by) the loaded
     * verifying certificate.
     *
     * @param certToCheck the certificate to verify for authorization
     * @return true if the certificate is authorized; false otherwise.
     */
    public boolean isAuthorized(Certificate certToCheck){
        return isAuthorizedInternal(certToCheck);
    }

    /**
     * One authorized certificate in the chain is enough. An empty array yields false.
     */
    public boolean isAuthorized(Certificate[] certsToCheck){
        for(Certificate certToCheck : certsToCheck){
            if(isAuthorizedInternal(certToCheck))
                return true;
        }
        return false;
    }
}
