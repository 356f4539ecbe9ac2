package com.callazo.green.addonsupport.access.audit;

/**
 * Thrown when the audit log cannot be written or queried.
 */
public class AuditException extends Exception {
    public AuditException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause so its stack trace is not lost.
     */
    public AuditException(String message, Throwable cause) {
        super(message, cause);
    }
}
