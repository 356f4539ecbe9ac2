package com.callazo.green.core.data;

/**
 * Used to suppress auditing for a particular data session.
 * This object is not thread-safe and the suppression is only for a single session
 */
public class AuditSuppressor implements AutoCloseable {
    /**
     * Suppression applies only to this session and is not thread-safe.
     */
    private final CoreDataSession session;
    private final boolean savedState;

    public AuditSuppressor(CoreDataSession session) {
        this.session = session;
        // The previous state is restored on close, so nested suppressors unwind correctly in
        // try-with-resources order.
        savedState = session.isAuditEnabled();
        session.setAuditEnabled(false);
    }

    @Override
    public void close() {
        session.setAuditEnabled(savedState);
    }
}
