package com.callazo.green.addonsupport.xdatabase;

/**
 * Thrown when a database or system upgrade fails.
 */
public class UpgradeException extends Exception {
    public UpgradeException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, such as the exception an UpgradeTask threw.
     */
    public UpgradeException(String message, Throwable cause) {
        super(message, cause);
    }
}
