/*
 * Holds a property identifier as a raw integer and resolves it to a PropertyIdentifier constant
 * when asked. The resolution goes through the BACnetPropertyIdentifiers registry on each call, so
 * unknown numbers can be stored and compared but not resolved. Equality and hashing use only the
 * integer.
 */
package com.callazo.green.addonsupport.bacnet.data;

import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.PropertyIdentifier;

import org.jetbrains.annotations.NotNull;

public final class BACnetPropertyIdentifier implements BACnetAny
{
    private final int identifier;

    public BACnetPropertyIdentifier(int identifier)
    {
        this.identifier = identifier;
    }

    public BACnetPropertyIdentifier(@NotNull PropertyIdentifier identifier)
    {
        // Stores only the identifier's numeric id, so getIdentifier later returns whatever the
        // registry maps that id to.
        this(identifier.getId());
    }

    @NotNull
    public PropertyIdentifier getIdentifier() throws IllegalArgumentException
    {
        PropertyIdentifier propertyIdentifier = BACnetPropertyIdentifiers.lookup(identifier);
        // A null from the registry means no known property has this number; the number is reported
        // in the message.
        if (propertyIdentifier == null)
        {
            throw new IllegalArgumentException("None of the BACnetPropertyIdentifiers have id " + identifier);
        }
        return propertyIdentifier;
    }

    public int getIdentifierNumber()
    {
        return identifier;
    }

    @Override
    public String toString()
    {
        return "BACnetPropertyIdentifier{" +
            "identifier=" + identifier +
            '}';
    }

    @Override
    public boolean equals(Object o)
    {
        // An exact class check is used, and the same number gives equality, for example 85 equals
        // 85.
        return o != null &&
            getClass() == o.getClass() &&
            identifier == ((BACnetPropertyIdentifier) o).identifier;

    }

    @Override
    public int hashCode()
    {
        return identifier;
    }
}
