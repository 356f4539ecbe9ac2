/*
 * Holds one entry of a change-of-value subscription: the monitored property, an optional increment
 * and a timestamped flag, all fixed at construction. A null increment means the increment is
 * absent, and hasCovIncrement, equals, hashCode and toString all handle that case.
 */
package com.callazo.green.addonsupport.bacnet.data;

import java.util.Objects;

public class CovReference implements BACnetAny
{
    private final BACnetPropertyReference monitoredProperty;
    private final BACnetReal covIncrement;
    private final BACnetBoolean timestamped;
    
    public CovReference(BACnetPropertyReference reference, BACnetBoolean timestamped)
    {
        // Passes a null increment, so the result reports hasCovIncrement() as false.
        this(reference, null, timestamped);
    }

    public CovReference(BACnetPropertyReference reference, BACnetReal covIncrement, BACnetBoolean timestamped)
    {
        monitoredProperty = reference;
        this.covIncrement = covIncrement;
        this.timestamped = timestamped;
    }

    public BACnetPropertyReference getMonitoredProperty()
    {
        return monitoredProperty;
    }

    public BACnetReal getCovIncrement()
    {
        return covIncrement;
    }

    public BACnetBoolean getTimestamped()
    {
        return timestamped;
    }

    public boolean hasCovIncrement()
    {
        return covIncrement != null;
    }

    @Override
    public int hashCode()
    {
        // Both branches agree with equals: two objects with null increments hash the same two
        // fields, and a null increment never equals a non-null one.
        if (covIncrement == null)
        {
            return Objects.hash(monitoredProperty, timestamped);
        }

        return Objects.hash(monitoredProperty, covIncrement, timestamped);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Because classes are compared with getClass, a subclass instance never equals a plain
        // CovReference.
        if (o == null || getClass() != o.getClass()) return false;
        CovReference that = (CovReference) o;
        return Objects.equals(monitoredProperty, that.monitoredProperty) &&
               Objects.equals(covIncrement, that.covIncrement) &&
               Objects.equals(timestamped, that.timestamped);
    }

    @Override
    public String toString()
    {
        // An absent increment prints as "none", while timestamped is read through getValue(), so
        // this expects a non-null flag.
        return "CovReference {" +
               "monitoredProperty=" + monitoredProperty +
               ", covIncrement=" + (covIncrement == null ? "none" : covIncrement.toString()) +
               ", timestamped=" + timestamped.getValue() +
               '}';
    }
}
