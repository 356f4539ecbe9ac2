/*
 * Wraps a binary present value as a raw int. getValue maps it to inactive (0) or active (1)
 * through a shared enum cache, and throws IllegalArgumentException when the cache has no constant
 * for that number.
 */
package com.callazo.green.addonsupport.bacnet.data;

import com.callazo.green.addonsupport.bacnet.impl.data.EnumCacheStrategy;

import org.jetbrains.annotations.NotNull;

public class BACnetBinaryPV implements BACnetAny {

	public enum Values implements BACnetEnumerated.Enum {
		inactive, active;

		@Override
		public int getNumber() {
			return ordinal();
		}
	}

	private static final @NotNull BACnetEnumerated.EnumCache<Values> valuesCache = EnumCacheStrategy.createArrayCache(Values.values(), Values.active.getNumber());

	private final int value;

	/**
	 * Any int is accepted here; a number with no matching constant is only caught when getValue
	 * runs, while getValueNumber, equals and hashCode keep working on the raw value.
	 */
	public BACnetBinaryPV(int value) {
		this.value = value;
	}

	public BACnetBinaryPV(Values value) {
		this.value = value.getNumber();
	}

	public @NotNull Values getValue() throws IllegalArgumentException {
		final Values result = valuesCache.lookup(value);
		if (result == null)
			throw new IllegalArgumentException("Cannot find " + Values.class.getSimpleName()
					+ " constant for number " + value);
		return result;
	}

	public int getValueNumber() {
		return value;
	}

	@Override
	public String toString() {
		return "BACnetBinaryPV{" +
				"value=" + value +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o != null && getClass() == o.getClass() && value == ((BACnetBinaryPV) o).value;
	}

	@Override
	public int hashCode() {
		return value;
	}
}
