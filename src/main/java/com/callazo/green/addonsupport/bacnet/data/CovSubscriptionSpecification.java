/*
 * Pairs a monitored object's identifier with the list of property references to watch on it, in a
 * holder whose equality and hash cover both fields.
 */
package com.callazo.green.addonsupport.bacnet.data;

import java.util.Objects;

public class CovSubscriptionSpecification implements BACnetAny
{
    private final BACnetObjectIdentifier monitoredObjectIdentifier;
    private final BACnetList<CovReference> listOfCovReferences;

    public CovSubscriptionSpecification(BACnetObjectIdentifier monitoredObjectIdentifier, BACnetList<CovReference> listOfCovReferences)
    {
        this.monitoredObjectIdentifier = monitoredObjectIdentifier;
        // The list is stored as passed, without a copy, and getListOfCovReferences returns that
        // same object.
        this.listOfCovReferences = listOfCovReferences;
    }

    public BACnetObjectIdentifier getMonitoredObjectIdentifier()
    {
        return monitoredObjectIdentifier;
    }

    public BACnetList<CovReference> getListOfCovReferences()
    {
        return listOfCovReferences;
    }

    @Override
    public int hashCode()
    {
        // Equality and hash delegate to the identifier and the list, so how the references are
        // compared depends on the list's own equals and hashCode.
        return Objects.hash(monitoredObjectIdentifier, listOfCovReferences);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CovSubscriptionSpecification that = (CovSubscriptionSpecification) o;
        return Objects.equals(monitoredObjectIdentifier, that.monitoredObjectIdentifier) &&
               Objects.equals(listOfCovReferences, that.listOfCovReferences);
    }

    @Override
    public String toString()
    {
        return "CovSubscriptionSpecification {" +
               "monitoredObjectIdentifier=" + monitoredObjectIdentifier +
               ", listOfCovReferences=" + listOfCovReferences +
               '}';
    }
}
