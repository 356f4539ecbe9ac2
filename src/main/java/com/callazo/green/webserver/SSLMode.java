package com.callazo.green.webserver;

/**
 * SSL mode indicates values for SSL support.
 */
public enum SSLMode {
    /**
     * Values are lowercase, so any text matched against them by name must use the same case.
     */
    on,
    off,
    both
}
