package com.callazo.green.addonsupport.bacnet;

/**
 * Can be thrown if no communication with the device occurred.
 *
 */
public class NoDeviceCommunicationException extends BACnetException {
    /**
     * Without a typed cause, the class and code stay at the resources/other defaults.
     */
    public NoDeviceCommunicationException(String message) {
        super(message);
    }

    /**
     * The class and code are derived from the cause, as in BACnetException.
     */
    public NoDeviceCommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
