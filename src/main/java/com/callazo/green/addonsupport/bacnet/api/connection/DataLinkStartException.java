/*
 * Checked exception thrown when starting a data link or a set of links fails.
 */
package com.callazo.green.addonsupport.bacnet.api.connection;

public class DataLinkStartException extends Exception {
    public DataLinkStartException(String message) {
        super(message);
    }

    public DataLinkStartException(String message, Throwable cause) {
        super(message, cause);
    }
}
