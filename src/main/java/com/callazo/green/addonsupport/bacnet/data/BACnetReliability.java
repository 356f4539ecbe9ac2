/*
 * Holds a reliability code as a raw integer and converts it to and from the Values constants.
 * Building from a constant stores its ordinal, and getValue resolves the number through a static
 * cache built once for the class. Equality and hashing use only the integer, so numbers with no
 * constant are kept and compared as they are.
 */
package com.callazo.green.addonsupport.bacnet.data;

import com.callazo.green.addonsupport.bacnet.impl.data.EnumCacheStrategy;

import org.jetbrains.annotations.NotNull;

public final class BACnetReliability implements BACnetAny
{

	@SuppressWarnings("unused")
	public enum Values implements BACnetEnumerated.Enum
	{
		/**
		 * Numbers are ordinals, running from noFaultDetected at 0 to referencedObjectFault at 24.
		 * reserved11 holds position 11 so that communicationError stays at 12, and reordering
		 * constants would shift every later number.
		 */
		noFaultDetected,
		noSensor,
		overRange,
		underRange,
		openLoop,
		shortedLoop,
		noOutput,
		unreliableOther,
		processError,
		multiStateFault,
		configurationError,
		reserved11,
		communicationError,
		memberFault,
		monitoredObjectFault,
		tripped,
		lampFailure,
		activationFailure,
		renewDhcpFailure,
		renewFdRegistrationFailure,
		restartAutoNegotiationFailure,
		restartFailure,
		proprietaryCommandFailure,
		faultsListed,
		referencedObjectFault;

		@Override
		public int getNumber()
		{
			return ordinal();
		}
	}

	@NotNull
	private static final BACnetEnumerated.EnumCache<Values> valuesCache = EnumCacheStrategy.createArrayCache(Values.values(), Values.referencedObjectFault.getNumber());

	private int value;

	/**
	 * Accepts any int, such as 11 or 300; getValue maps 11 to reserved11, and a number with no
	 * constant makes it throw.
	 */
	public BACnetReliability(int value)
	{
		this.value = value;
	}

	public BACnetReliability(Values value)
	{
		this.value = value.getNumber();
	}

	@NotNull
	public Values getValue() throws IllegalArgumentException
	{
		Values result = valuesCache.lookup(value);
		// A null lookup means the number maps to no constant.
		if (result == null)
		{
			throw new IllegalArgumentException("Cannot find Values constant for number " + value);
		}
		return result;
	}

	public int getValueNumber()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return "BACnetReliability{value=" + value + "}";
	}

	@Override
	public boolean equals(Object o)
	{
		return this == o ||
				!(o == null || getClass() != o.getClass()) && value == ((BACnetReliability) o).value;
	}

	@Override
	public int hashCode()
	{
		return value;
	}
}
