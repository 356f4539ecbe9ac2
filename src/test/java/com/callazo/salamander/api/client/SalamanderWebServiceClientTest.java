/*
 * Checks that the web service client constructor points the JVM trust store at the given file but
 * keeps a trust store password that was already set as a system property. The three system
 * properties involved are saved first and restored afterwards, because they are shared by the
 * whole JVM.
 */
package com.callazo.salamander.api.client;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SalamanderWebServiceClientTest
{
    /**
     * The test changes these JVM-wide properties, so each one is saved before the test and
     * restored after it.
     */
    private static final String[] KEYS = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "http.agent"};

    @Test
    void trustStorePasswordGivenToTheJvmIsKept()
    {
        String[] saved = new String[KEYS.length];
        for (int i = 0; i < KEYS.length; i++)
            saved[i] = System.getProperty(KEYS[i]);
        try
        {
            // A password is set before the client exists, so the test can see whether the
            // constructor overwrites it.
            System.setProperty("javax.net.ssl.trustStorePassword", "site-store-pass");
            try
            {
                // no web service listens there: the constructor fails once the properties are set
                new SalamanderWebServiceClient("http://127.0.0.1:1/salamanderWebService", "ws-certs.jks");
            }
            catch (Exception | LinkageError ignored)
            {
            }
            // The trust store must be the file passed to the constructor.
            assertEquals("ws-certs.jks", System.getProperty("javax.net.ssl.trustStore"));
            assertEquals("site-store-pass", System.getProperty("javax.net.ssl.trustStorePassword"));
        }
        finally
        {
            // A property that had no value is cleared rather than set, since System.setProperty
            // rejects a null value.
            for (int i = 0; i < KEYS.length; i++)
                if (saved[i] == null)
                    System.clearProperty(KEYS[i]);
                else
                    System.setProperty(KEYS[i], saved[i]);
        }
    }
}
