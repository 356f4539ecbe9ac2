package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

/**
 * References a property by identifier, with an optional array index where null means no index was
 * given. Every constructor path goes through the two-argument form, so both fields are set once.
 * Equality and hashing treat a missing index as distinct from any present index.
 */
public class BACnetPropertyReference implements BACnetAny
{

	@NotNull
	private final BACnetPropertyIdentifier propertyIdentifier;
	private final BACnetUnsigned propertyArrayIndex;

	public BACnetPropertyReference(@NotNull BACnetPropertyIdentifier propId)
	{
		// Passes a null index, which hasPropertyArrayIndex later reports as absent.
		this(propId,  null);
	}

    public BACnetPropertyReference(@NotNull BACnetPropertyIdentifier propId, BACnetUnsigned propertyArrayIndex)
	{
		propertyIdentifier = propId;
		this.propertyArrayIndex = propertyArrayIndex;
	}

    public boolean hasPropertyArrayIndex()
    {
        return propertyArrayIndex != null;
    }

	@NotNull
	public BACnetPropertyIdentifier getPropertyIdentifier()
	{
		return propertyIdentifier;
	}

	/**
	 * Returns null when no index was given; check hasPropertyArrayIndex first.
	 */
	public BACnetUnsigned getPropertyArrayIndex()
	{
		return propertyArrayIndex;
	}

	@Override
	public String toString()
	{
		return "BACnetPropertyReference{" +
            ", propertyIdentifier=" + propertyIdentifier +
            (hasPropertyArrayIndex() ? ", propertyArrayIndex=" + propertyArrayIndex : "") +
            '}';
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		BACnetPropertyReference that = (BACnetPropertyReference) o;
		if (!propertyIdentifier.equals(that.propertyIdentifier))
		{
			return false;
		}
        // Taken together, these branches match Objects.equals on the index: both missing compares
        // equal, exactly one missing compares unequal, and both present compares by value.
        if (this.hasPropertyArrayIndex() && that.hasPropertyArrayIndex() && !propertyArrayIndex.equals(that.propertyArrayIndex))
        {
            return false;
        }
        else if ((this.hasPropertyArrayIndex() && !(that.hasPropertyArrayIndex())) || (!this.hasPropertyArrayIndex() && that.hasPropertyArrayIndex()))
        {
            return false;
        }
        else return true;
	}

	@Override
	public int hashCode()
	{
		// A missing index leaves the identifier's hash unchanged. For identifier 85 with index
		// hash h the result is 31*85+h = 2635+h, so it stays consistent with equals.
		int result = propertyIdentifier.hashCode();
        if (hasPropertyArrayIndex())
        {
            result = 31 * result + propertyArrayIndex.hashCode();
        }
		return result;
	}
}
