/*
 * Carries the optional filters for an audit log search: operator login names, a lower and an upper
 * date bound, and a location. The constructor stores each argument as given. Each restrictTo
 * getter returns that stored value unchanged, null included, so callers such as processEntries
 * must treat every criterion as possibly absent.
 */
package com.callazo.green.addonsupport.access.audit.impl;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.audit.AuditLogConstraints;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class AuditLogConstraintsImpl implements AuditLogConstraints
{
    private @Nullable List<String> operatorLoginNames;
    private @Nullable Date afterDate;
    private @Nullable Date beforeDate;
    private @Nullable Location location;

    /**
     * No argument is checked, so nulls pass straight through to the getters.
     */
    public AuditLogConstraintsImpl(@Nullable List<String> operatorLoginNames, @Nullable Date afterDate, @Nullable Date beforeDate, @Nullable Location location)
    {
        this.operatorLoginNames = operatorLoginNames;
        this.afterDate = afterDate;
        this.beforeDate = beforeDate;
        this.location = location;
    }

    @Override
    public @Nullable List<String> restrictToOperatorLoginNames()
    {
        return operatorLoginNames;
    }

    @Override
    public @Nullable Date restrictToAfterDate()
    {
        return afterDate;
    }

    @Override
    public @Nullable Date restrictToBeforeDate()
    {
        return beforeDate;
    }

    @Override
    public @Nullable Location restrictToLocation()
    {
        return location;
    }
}
