/*
 * Filters for reading audit log entries by operator login names, a time window and a location.
 * Each method may return null.
 */
package com.callazo.green.addonsupport.access.audit;

import com.callazo.green.addonsupport.access.Location;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface AuditLogConstraints
{
    @Nullable
    List<String> restrictToOperatorLoginNames();
    @Nullable
    Date restrictToAfterDate();
    @Nullable
    Date restrictToBeforeDate();
    @Nullable
    Location restrictToLocation();
}
