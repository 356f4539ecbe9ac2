/*
 * Holds two fixed connection timing values shared as public static constants.
 */
package com.callazo.green.popup;

public class ConnectionConstants {
    public static final int WAIT_FOR_ACK_TIMEOUT = 5000;
    public static final int CHECK_ALIVE_INTERVAL = 60000;    // in milliseconds
}
