/*
 * Callback that receives one audit log entry per call and answers with a boolean.
 */
package com.callazo.green.addonsupport.access.audit;

import org.jetbrains.annotations.NotNull;

public interface AuditLogProcessor
{
    boolean process(@NotNull AuditLogEntry auditLogEntry);
}
