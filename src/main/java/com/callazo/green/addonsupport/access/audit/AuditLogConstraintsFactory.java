/*
 * Static entry point for building audit log constraints. restrictTo creates a new
 * AuditLogConstraintsFactoryImpl on every call and delegates to its package-private
 * restrictToImpl, so callers only receive the AuditLogConstraints interface.
 */
package com.callazo.green.addonsupport.access.audit;

import com.callazo.green.addonsupport.access.Location;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AuditLogConstraintsFactory
{
    @NotNull
    public static AuditLogConstraints restrictTo(@Nullable List<String> operatorLoginNames, @Nullable Date afterDate, @Nullable Date beforeDate, @Nullable Location location)
    {
        return new AuditLogConstraintsFactoryImpl().restrictToImpl(operatorLoginNames, afterDate, beforeDate, location);
    }

    @NotNull
    abstract AuditLogConstraints restrictToImpl(@Nullable List<String> operatorLoginNames, @Nullable Date afterDate, @Nullable Date beforeDate, @Nullable Location location);
}
