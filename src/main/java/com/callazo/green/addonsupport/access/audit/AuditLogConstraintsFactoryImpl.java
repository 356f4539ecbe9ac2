/*
 * Validates the location and builds the constraints object returned by
 * AuditLogConstraintsFactory.restrictTo.
 */
package com.callazo.green.addonsupport.access.audit;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.audit.impl.AuditLogConstraintsImpl;
import com.callazo.green.directaccess.LocationInternal;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AuditLogConstraintsFactoryImpl extends AuditLogConstraintsFactory
{
    @NotNull
    AuditLogConstraints restrictToImpl(@Nullable List<String> operatorLoginNames, @Nullable Date afterDate, @Nullable Date beforeDate, @Nullable Location location)
    {
        // A non-null location must be a LocationInternal backed by a core node. Any other Location
        // implementation fails the cast with ClassCastException, and one without a backing node
        // gets RuntimeException. A null location skips the check.
        if(location != null && !((LocationInternal)location).hasBackingCoreNode())
        {
            throw new RuntimeException("Unsupported location");
        }
        return new AuditLogConstraintsImpl(operatorLoginNames, afterDate, beforeDate, location);
    }
}
