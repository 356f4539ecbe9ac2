/*
 * Read-only view of one audit log record: timestamp, operator login, location as an object and as
 * two path strings, and summary, details and change reason text. Each is declared non-null.
 */
package com.callazo.green.addonsupport.access.audit;

import com.callazo.green.addonsupport.access.Location;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public interface AuditLogEntry
{
    @NotNull
    Date getDateStamp();

    @NotNull
    String getOperatorLoginName();

    @NotNull
    String getLocationPath();

    @NotNull
    String getDisplayPath();

    @NotNull
    Location getLocation();

    @NotNull
    String getSummary();

    @NotNull
    String getDetails();

    @NotNull
    String getChangeReason();
}
