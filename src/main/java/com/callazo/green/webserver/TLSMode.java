package com.callazo.green.webserver;

/**
 * TLS mode indicates supported TLS Version values for TLS transmission.
 */
public enum TLSMode
{
    /**
     * Constant names match the TLS protocol names, with the dot written as an underscore.
     */
    TLSv1_1,
    TLSv1_2,
    TLSv1_3
}
