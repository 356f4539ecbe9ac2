/*
 * Validates peer certificate chains for TLS in three steps: the leaf must be signed directly by
 * one of the trust store's issuers, the chain is then checked by a PKIX trust manager built for a
 * chosen validation date, and last an optional blacklist predicate may reject the leaf. load must
 * run before any check, since it creates the factory and the issuer list. Failures go to a
 * replaceable error consumer and leave as CertificateException.
 */
package com.callazo.green.comm.bacnetsc.common;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public class SCTrustManager implements X509TrustManager
{
    public static final boolean SERVER_TRUSTED_OVERRIDE = false;
    public static final boolean CLIENT_TRUSTED_OVERRIDE = false;

    private final Predicate<X509Certificate> blackListCheck;
    /**
     * When null, validation uses a date taken from the chain itself instead of the clock.
     */
    private final Supplier<Date> currentDate;

    private SCTrustManagerFactory trustManagerFactory;
    /**
     * Stays empty until load runs, so verifyDirectIssuer rejects every chain before then.
     */
    private X509Certificate[] acceptedIssuers = new X509Certificate[0];
    /**
     * Defaults to SCUtil.error; setErrorConsumer replaces it.
     */
    private Consumer<String> errorConsumer = SCUtil::error;
    private final int ONE_SECOND = 1000;

    public SCTrustManager(Predicate<X509Certificate> blackListCheck, Supplier<Date> currentDate) {
        this.blackListCheck = blackListCheck;
        this.currentDate = currentDate;
    }

    public void load(KeyStore trustStore) throws NoSuchAlgorithmException, KeyStoreException, InvalidAlgorithmParameterException {
        this.trustManagerFactory = new SCTrustManagerFactory(trustStore);
        // A null date makes PKIX use the current time; this delegate only supplies the issuer
        // list, while each check builds its own delegate for its date.
        final X509TrustManager newTrustManager = trustManagerFactory.getTrustManager(currentDate != null ? currentDate.get() : null);
        this.acceptedIssuers = newTrustManager.getAcceptedIssuers();
    }

    public void setErrorConsumer(Consumer<String> errorConsumer) {
        this.errorConsumer = errorConsumer;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        checkXTrusted(x509Certificates, authType, true);
    }

    private void checkXTrusted(X509Certificate[] x509Certificates, String authType, boolean isForClient) throws CertificateException {
        // Tracks the certificate named in error messages: the leaf first, each chain member during
        // the date loop, then the leaf again for the trust and blacklist steps.
        X509Certificate problemCert = x509Certificates[0];
        try {
            verifyDirectIssuer(problemCert);

            // If a currentDate supplier is given, every cert in the chain is checked against that date.
            // Otherwise the chain is validated at the leaf cert's notBefore date plus 1 second,
            // moved forward to any later notBefore date in the chain.

            final Date date = currentDate != null ? currentDate.get() : new Date(problemCert.getNotBefore().getTime() + ONE_SECOND);
            // Without a supplier, a leaf notBefore of 5000 ms gives a date of 6000; a CA with
            // notBefore 9000 moves it to 10000, so PKIX sees every certificate as already valid.
            // With a supplier, an expired or not-yet-valid certificate throws here.
            for (final X509Certificate cert : x509Certificates) {
                problemCert = cert;
                if (currentDate == null) {
                    if (cert.getNotBefore().after(date)) {
                        date.setTime(cert.getNotBefore().getTime() + ONE_SECOND);
                    }
                } else {
                    cert.checkValidity(date);
                }
            }

            problemCert = x509Certificates[0];
            X509TrustManager trustManagerDelegate = trustManagerFactory.getTrustManager(date);
            checkTrust(x509Certificates, authType, isForClient, trustManagerDelegate);
        } catch (CertificateException ex) {
            final String msg = determineMessage(ex);
            errorConsumer.accept("Error checking " + (isForClient ? "client" : "server") + " certificate" + " ser=" + problemCert.getSerialNumber() + " " + msg);
            throw ex;
        } catch (NoSuchAlgorithmException | KeyStoreException | InvalidAlgorithmParameterException e) {
            errorConsumer.accept("Error checking " + (isForClient ? "client" : "server") + " certificate" + " ser=" + problemCert.getSerialNumber() + " " + e.getMessage());
            // Wraps setup failures so callers only ever see CertificateException.
            throw new CertificateException(e);
        }
        // Reached only after all earlier checks pass; the predicate must return true to accept the
        // certificate.
        doBlackListCheck( problemCert );
    }


    private void checkTrust(X509Certificate[] x509Certificates, String authType, boolean checkingClient, X509TrustManager trustManagerDelegate) throws CertificateException
    {
        if (checkingClient)
            trustManagerDelegate.checkClientTrusted(x509Certificates, authType);
        else
            trustManagerDelegate.checkServerTrusted(x509Certificates, authType);
    }

    private void doBlackListCheck(X509Certificate problemCert) throws CertificateException {
        if (blackListCheck != null && !blackListCheck.test(problemCert)) {
            errorConsumer.accept("Certificate black listed" + " ser=" + problemCert.getSerialNumber());
            throw new CertificateException("Certificate black listed");
        }
    }

    private String determineMessage(CertificateException ex) {
        String msg = ex.getMessage();
        Throwable cause = ex.getCause();
        // Give more detail for cert path validation failures; other problems keep their own message.
        if (cause instanceof CertPathValidatorException) {
            // A path validation failure caused by a bad signature yields "Certificate invalid: "
            // plus the validator message, then " - " and the signature message.
            Throwable subCause = cause.getCause();
            msg = "Certificate invalid: " + cause.getMessage();
            if (subCause instanceof SignatureException)
                msg += " - " + subCause.getMessage();
        }
        return msg;
    }

    private void verifyDirectIssuer(X509Certificate testCert) throws CertificateException {
        // Succeeds on the first issuer whose public key verifies the certificate's signature; each
        // failed issuer is only logged at debug level, and an empty list goes straight to
        // rejection.
        for (X509Certificate issuer : this.acceptedIssuers) {
            try {
                testCert.verify(issuer.getPublicKey());
                return;
            } catch (Exception e) {
                SCUtil.debug("Verify direct issuer CA (" + issuer.getIssuerX500Principal().getName() + " ) failed: " + e.getMessage());
            }
        }

        X500Principal certPrincipal = testCert.getIssuerX500Principal();
        String msg = "No matching CA to trust certificate: " + certPrincipal.getName();
        errorConsumer.accept(msg);
        throw new CertificateException(msg);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        checkXTrusted(x509Certificates, authType, false);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return acceptedIssuers;
    }
}
