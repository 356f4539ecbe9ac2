/*
 * Loads PKCS12 files from disk and turns them into TLS key and trust material. initKeyManager
 * fills the key store and a SunX509 key manager factory, and initTrustManager loads a separate
 * trust store into an SCTrustManager that applies the blacklist predicate given at construction.
 * The certificate queries read the key store, so initKeyManager must run before them, and both
 * getters return null until their init method has run.
 */
package com.callazo.green.comm.bacnetsc.api.tools;

import com.callazo.green.comm.bacnetsc.common.SCTrustManager;
import com.callazo.green.comm.bacnetsc.common.SCUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;

public class KeystoreHelper {
    private static final String ALGORITHM_SUN_X509 = "SunX509";
    private static final String KEYSTORE_TYPE_PKCS_12 = "PKCS12";

    /**
     * Passed to every SCTrustManager this helper builds; null leaves out the blacklist step.
     */
    private final Predicate<X509Certificate> blackListCheck;

    private KeyStore keyStore;
    private KeyManagerFactory keyManagerFactory;
    private SCTrustManager trustManager;

    public KeystoreHelper() {
        this(null);
    }

    public KeystoreHelper(Predicate<X509Certificate> blackListCheck) {
        this.blackListCheck = blackListCheck;
    }

    /**
     * The same password opens the file and recovers the private keys, so each key entry must use
     * the store password or init throws UnrecoverableKeyException. Each call replaces both the key
     * store and the factory.
     */
    public void initKeyManager(String keystoreFilePath, String password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException, IOException, CertificateException {
            // load pkcs12 file
            keyStore = loadKeystore(keystoreFilePath, password);
            // create keyManagerFactory
            keyManagerFactory = KeyManagerFactory.getInstance(ALGORITHM_SUN_X509);
            keyManagerFactory.init(keyStore, password.toCharArray());
    }

    public void initTrustManager(String trustStoreFilePath, String password)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, InvalidAlgorithmParameterException
    {
        // Date::new makes the trust manager validate against the clock at the moment of each check
        // rather than at one fixed time.
        initTrustManager(trustStoreFilePath, password, Date::new);
    }

    public void initTrustManager(String trustStoreFilePath, String password, Supplier<Date> currentDate)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, InvalidAlgorithmParameterException
    {
        KeyStore trustStore = loadKeystore(trustStoreFilePath, password);
        // Each call builds a new trust manager; an instance already returned by getTrustManager
        // keeps the older trust store.
        trustManager = new SCTrustManager(blackListCheck, currentDate);
        trustManager.load(trustStore);
    }

    /**
     * The store type is PKCS12 whatever the file name, and try-with-resources closes the file even
     * when a wrong password makes load throw.
     */
    private KeyStore loadKeystore(String keystoreFilePath, String password) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        try (FileInputStream keystoreStream = new FileInputStream(keystoreFilePath)) {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE_PKCS_12);
            SCUtil.debug("Keystore using provider " + keyStore.getProvider().getName());
            keyStore.load(keystoreStream, password.toCharArray());
            return keyStore;
        }
    }

    public Map<String, X509Certificate> getCertificates() throws KeyStoreException {
        Map<String, X509Certificate> certificateMap = new LinkedHashMap<>();
        // The LinkedHashMap keeps aliases in the key store's enumeration order; an alias without a
        // certificate maps to null.
        for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements(); ) {
            final String alias = aliases.nextElement();
            X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
            certificateMap.put(alias, certificate);
        }
        return certificateMap;
    }

    public Date getCertExpiration() throws KeyStoreException {
        for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements(); ) {
            final String alias = aliases.nextElement();
            X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
            // getBasicConstraints is -1 for a non-CA certificate, so with aliases "ca" then
            // "device" the device certificate's end date is returned; the first such certificate
            // in alias order wins.
            if (certificate.getBasicConstraints() < 0) {
                // We don't want the CA cert
                return certificate.getNotAfter();
            }
        }
        // We did not find a non CA cert
        throw new KeyStoreException("Cannot find non CA cert");
    }

    public KeyManagerFactory getKeyManagerFactory() {
        return keyManagerFactory;
    }

    public TrustManager getTrustManager() {
        return trustManager;
    }
}
