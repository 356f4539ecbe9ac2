/*
 * Builds PKIX trust managers from a trust store, each fixed to one validation date, so a chain can
 * be validated at a time other than now. Each call creates a fresh TrustManagerFactory from the
 * same store.
 */
package com.callazo.green.comm.bacnetsc.common;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CertSelector;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Stream;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SCTrustManagerFactory {

    private static final String ALGORITHM_PKIX = "PKIX";

    private final KeyStore trustStore;

    public SCTrustManagerFactory(KeyStore trustStore) {
        this.trustStore = trustStore;
    }

    public X509TrustManager getTrustManager (Date date) throws NoSuchAlgorithmException, KeyStoreException, InvalidAlgorithmParameterException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(ALGORITHM_PKIX);
        SCUtil.debug("TrustManager using provider " + tmf.getProvider().getName());
        // The empty X509CertSelector puts no constraint on the target certificate; building the
        // parameters throws InvalidAlgorithmParameterException if the store holds no trusted
        // certificate entries.
        PKIXParameters pkixParameters = new PKIXBuilderParameters(trustStore, new X509CertSelector());
        pkixParameters.setRevocationEnabled(false); // We are not using CRLs
        // Validate against the date given by the caller.
        pkixParameters.setDate(date);
        // A null date set just above means the current time.
        tmf.init(new CertPathTrustManagerParameters(pkixParameters));
        TrustManager[] trustManagers = tmf.getTrustManagers();
        // Returns the first X509TrustManager the factory yields; finding none is treated as a
        // setup error and thrown unchecked.
        return Stream.of(trustManagers)
                .filter(tm -> tm instanceof X509TrustManager)
                .map(tm -> (X509TrustManager)tm)
                .findFirst()
                .orElseThrow(() -> new RuntimeException("Did not find expected trust manager in " + Arrays.toString(trustManagers)));
    }
}
