package com.callazo.green.addonsupport.access.network;

/**
 * Thrown when the status of a network point reports an error (non-zero error code).
 */
public class NetworkIOStatusException extends Exception {
    /**
     * Kept apart from the message so callers can branch on the code alone.
     */
    private final int errorCode;

    public NetworkIOStatusException(int errorCode, String errorString) {
        super(errorString);
        this.errorCode = errorCode;
    }

    /**
     * @return the error code the network point reported.
     */
    public int getErrorCode() {
        return errorCode;
    }
}
