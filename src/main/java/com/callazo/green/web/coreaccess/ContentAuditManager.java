/*
 * Declares how content pages turn auditing on or off, check whether logging is enabled, and write
 * audit logs and entries with reasons.
 */
package com.callazo.green.web.coreaccess;

import com.callazo.green.core.ui.UserSession;

import java.util.List;

public abstract interface ContentAuditManager
{
    public abstract void setAuditEnabled(boolean enabled);

    public abstract void createAuditLog(UserSession session, String nodeName, String reason);
    public abstract void createAuditLogEntry(UserSession session, String comment, List<String> details, String reason);

    public abstract boolean isLoggingEnabled();
}
