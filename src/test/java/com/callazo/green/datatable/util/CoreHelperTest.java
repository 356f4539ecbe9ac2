/*
 * Checks that the HTTPS connection CoreHelper builds keeps the JVM's default socket factory and
 * host name verifier instead of substitutes.
 */
package com.callazo.green.datatable.util;

import org.junit.jupiter.api.Test;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.jupiter.api.Assertions.assertSame;

class CoreHelperTest
{
    @Test
    void httpsConnectionChecksTheServersCertificateAndHostName() throws Exception
    {
        HttpsURLConnection connection = (HttpsURLConnection) new CoreHelper().getNoAuthHttpsConnection(new URL("https://127.0.0.1/_common/servlet/x"));
        // assertSame compares identity, so a different factory object fails even if it behaves the
        // same way.
        assertSame(HttpsURLConnection.getDefaultSSLSocketFactory(), connection.getSSLSocketFactory());
        assertSame(HttpsURLConnection.getDefaultHostnameVerifier(), connection.getHostnameVerifier());
    }
}
