package com.callazo.green.comm.bacnetsc.common;

import java.util.Arrays;
import java.util.Set;

import javax.net.ssl.SSLServerSocketFactory;

public class BacnetSecureConstants
{
    public static final String TLS_PROTOCOL_1_3 = "TLSv1.3";

    public static final String[] TLS_PROTOCOLS = {TLS_PROTOCOL_1_3 };

    /**
     * The order here is the order of preference, and the filtering below keeps it.
     */
    public static final String[] TLS_DESIRED_CIPHER_SUITES = {
        "TLS_AES_256_GCM_SHA384",
        "TLS_CHACHA20_POLY1305_SHA256",
        "TLS_AES_128_GCM_SHA256"
    };

    public static final String[] TLS_CIPHER_SUITES;

    static {
        // Check which of the desired cipher suites the default server socket factory supports
        SSLServerSocketFactory ssf = (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
        Set<String> supportedCipherSuites = Set.of(ssf.getSupportedCipherSuites());
        SCUtil.debug("Default Supported Cipher Suites: " + Arrays.toString(supportedCipherSuites.stream().toArray()));
        // Filter out any desired cipherSuites not supported by the default SSLFactory
        TLS_CIPHER_SUITES = Arrays.stream(TLS_DESIRED_CIPHER_SUITES).filter(supportedCipherSuites::contains).toArray(String[]::new);
        SCUtil.debug("Resulting Cipher Suites: " + Arrays.toString(TLS_CIPHER_SUITES));
    }
}
