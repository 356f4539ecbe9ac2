package com.callazo.green.comm.bacnetsc.api;

public class SCConnectionStatus {
    /**
     * The status message of this connection
     */
    public String statusMessage;
    /**
     * The last error message
     */
    public String lastError;
    /**
     * The status code of this connection
     */
    public int statusCode;

    public SCConnectionStatus() {
        // Empty strings rather than null are needed here, because toString calls isBlank on
        // lastError.
        this("", "", 0);
    }

    public SCConnectionStatus(String statusMessage, String lastError, int statusCode) {
        this.statusMessage = statusMessage;
        this.lastError = lastError;
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        // A blank lastError is left out, so the output reads "message (code)" instead of "message/
        // (code)". A null lastError throws an exception here.
        if (!lastError.isBlank()) {
            return statusMessage + "/" + lastError + " (" + statusCode + ")";
        } else {
            return statusMessage + " (" + statusCode + ")";
        }
    }


}
