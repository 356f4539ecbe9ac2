package com.callazo.green.addonsupport.access.audit;

/**
 * Writes and queries the audit log.
 */
public interface AuditLogManager {
}
