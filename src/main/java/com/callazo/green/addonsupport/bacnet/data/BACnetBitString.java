package com.callazo.green.addonsupport.bacnet.data;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * The bit string class is one that is used by implementations of BACnetAny class such as ALCDatedWeekly.
 * <p>
 * It consists of a series of boolean values that can be used to express various combinations of binary data values.
 */
public final class BACnetBitString implements BACnetAny {

	private static final boolean[] EMPTY_BOOLS = new boolean[0];

	private final @NotNull boolean[] value;
	private int hash;

	public BACnetBitString() {
		value = EMPTY_BOOLS;
	}

	public BACnetBitString(@NotNull boolean[] value) {
		// The array is copied on the way in and on the way out, so callers cannot change the
		// stored bits. Every empty input shares one instance.
		this.value = value.length == 0? EMPTY_BOOLS: copy(value);
	}

	public @NotNull boolean[] getBooleanArray() {
		// The shared empty array has no elements to change, so it is returned without a copy.
		return value == EMPTY_BOOLS? value: copy(value);
	}

	public int getLength() {
		return value.length;
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException for an index outside 0 to getLength minus 1.
	 */
	public boolean getBit(int index) {
		return value[index];
	}

	static boolean[] copy(boolean[] b) {
		return Arrays.copyOf(b, b.length);
	}

	static String asBinaryString(boolean[] b) {
		if (b.length == 0)
			return "";
		final StringBuilder sb = new StringBuilder(b.length);
		for (boolean bit: b)
			sb.append(bit? '1': '0');
		return sb.toString();
	}

	public String asBinaryString() {
		return asBinaryString(value);
	}

	@Override
	public String toString() {
		return "BACnetBitString{value=" + asBinaryString() + "}";
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o != null && getClass() == o.getClass() && Arrays.equals(value, ((BACnetBitString) o).value);
	}

	@Override
	public int hashCode() {
		// The hash is cached, with 0 meaning not yet computed. An empty string returns 0 without
		// computing, and a non-empty one hashing to 0 is recomputed on every call.
		int h = hash;
		if (h == 0 && value.length > 0)
			hash = h = Arrays.hashCode(value);
		return h;
	}
}
