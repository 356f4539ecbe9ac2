/*
 * Wraps an optional object property reference, where null means none was given. The no-argument
 * constructor leaves it null, and toString, equals and hashCode branch on hasPropertyReference.
 */
package com.callazo.green.addonsupport.bacnet.data;

import java.util.Objects;

public class BACnetSetpointReference implements BACnetAny
{
    private BACnetObjectPropertyReference objectPropertyReference;

    public BACnetSetpointReference(BACnetObjectPropertyReference propertyReference)
    {
        this.objectPropertyReference = propertyReference;
    }

    /**
     * Leaves the reference null, so hasPropertyReference is false and getPropertyReference returns
     * null.
     */
    public BACnetSetpointReference()
    {
    }

    public boolean hasPropertyReference()
    {
        return this.objectPropertyReference != null;
    }

    public BACnetObjectPropertyReference getPropertyReference()
    {
        return this.objectPropertyReference;
    }

    @Override
    public String toString()
    {
        return "BACnetSetpointReference {" + (hasPropertyReference() ? "propertyReference=" + this.objectPropertyReference : "") + '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BACnetSetpointReference that = (BACnetSetpointReference) o;
        // Two empty references are equal, one empty and one filled are unequal, and two filled
        // ones compare by their references.
        if (this.hasPropertyReference() && that.hasPropertyReference())
        {
            return this.objectPropertyReference.equals(that.objectPropertyReference);
        }
        else if ((this.hasPropertyReference() && !that.hasPropertyReference()) || (!this.hasPropertyReference() && that.hasPropertyReference()))
        {
            return false;
        } else return true;
    }

    @Override
    public int hashCode()
    {
        int result = 0;
        // An empty reference hashes to 0; otherwise the hash is the wrapped reference's own hash,
        // which stays consistent with equals.
        if (this.hasPropertyReference()) return Objects.hashCode(objectPropertyReference);
            return result;
    }
}
