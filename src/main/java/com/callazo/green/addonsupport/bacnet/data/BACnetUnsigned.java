package com.callazo.green.addonsupport.bacnet.data;

import java.math.BigInteger;

/**
 * An immutable value class corresponding to a BACnet Unsigned.
 * The underlying integer is guaranteed to be in [0, ∞).
 */
public final class BACnetUnsigned implements BACnetAny {
	
	/**
	 * Records the smallest width that holds the value; equals and hashCode rely on that width
	 * being canonical.
	 */
	private enum Type { BIGINT, LONG, INT }
	
	
	private final Type type;
	private final BigInteger bigint;
	/**
	 * Holds the value for INT and LONG; for BIGINT it stays 0 and bigint holds the value.
	 */
	private final long value;
	
	/**
	 * Constructs a BACnetUnsigned with the given int being the representative value.
	 * @param value Underlying value of this {@code BACnetUnsigned}, must be in [0, 2147483647] (inclusive).
	 * @exception IllegalArgumentException when {@code value < 0}.
	 */
	public BACnetUnsigned(final int value) throws IllegalArgumentException {
		if (value < 0) {
			throw new IllegalArgumentException("Cannot create a BACnetUnsigned with a signed value");
		}
		
		this.type = Type.INT;
		this.bigint = null;
		this.value = value;
	}
	
	/**
	 * Constructs a BACnetUnsigned with the given long being the representative value.
	 * @param value The representative value
	 * @throws IllegalArgumentException when {@code value < 0}.
	 */
	public BACnetUnsigned(final long value) throws IllegalArgumentException {
		if (value < 0) {
			throw new IllegalArgumentException("Cannot create a BACnetUnsigned with a signed value");
		}
		
		// A long that fits in an int is stored as INT, so new BACnetUnsigned(5L) equals new
		// BACnetUnsigned(5).
		this.type = (value <= Integer.MAX_VALUE) ? Type.INT : Type.LONG;
		this.bigint = null;
		this.value = value;
	}
	
	/**
	 * Constructs a BACnetUnsigned with the given BigInteger being the representative value.
	 * @param value The representative value
	 * @throws IllegalArgumentException when {@code value < 0}.
	 */
	public BACnetUnsigned(final BigInteger value) throws IllegalArgumentException {
		if (value.signum() == -1) {
			throw new IllegalArgumentException("Cannot create a BACnetUnsigned with a signed value");
		}
		
		// A non-negative value with bitLength under 32 fits an int and under 64 fits a long; for
		// example, 2^31 has bitLength 32 and becomes LONG.
		if (value.bitLength() < 32) {
			this.type = Type.INT;
			this.bigint = null;
			this.value = value.intValue();
		} else if (value.bitLength() < 64) {
			this.type = Type.LONG;
			this.bigint = null;
			this.value = value.longValue();
		} else {
			this.type = Type.BIGINT;
			this.bigint = value;
			// Since value is 0 here, getBigInteger and toString must read bigint for this type.
			this.value = 0; // 0 is used for the value when this is a BIGINT type
		}
	}
	
	
	/**
	 * Gets the underlying integer of this {@code BACnetUnsigned}.
	 * @return The underlying integer of this {@code BACnetUnsigned}
	 */
	public BigInteger getBigInteger() {
		if (type == Type.BIGINT) {
			return bigint;
		} else {
			return BigInteger.valueOf(value);
		}
	}
	
	/**
	 * Returns whether this can fit inside of an int.
	 * @return Whether this can fit inside of an int.
	 */
	public boolean isSimpleInt() {
		return type == Type.INT;
	}
	
	/**
	 * Returns this {@code BACnetUnsigned} as an int.
	 * @return This {@code BACnetUnsigned} as an int.
	 * @throws UnsupportedOperationException If it doesn't fit inside of an int.
	 */
	public int asInt() throws UnsupportedOperationException {
		if (!isSimpleInt()) {
			throw new UnsupportedOperationException("Cannot get " + this + " as an int (it doesn't fit!)");
		}
		
		// Safe narrowing, because the INT type only holds values up to Integer.MAX_VALUE.
		return (int) value;
	}
	
	/**
	 * Returns whether this can fit inside of an long.
	 * @return Whether this can fit inside of an long.
	 */
	public boolean isSimpleLong() {
		return type == Type.INT || type == Type.LONG;
	}
	
	/**
	 * Returns this {@code BACnetUnsigned} as a long.
	 * @return This {@code BACnetUnsigned} as a long.
	 * @throws UnsupportedOperationException If it doesn't fit inside of a long.
	 */
	public long asLong() throws UnsupportedOperationException {
		if (!isSimpleLong()) {
			throw new UnsupportedOperationException("Cannot get " + this + " as a long (it doesn't fit!)");
		}
		
		return value;
	}
	
	
	@Override
	public String toString() {
		return "BACnetUnsigned{" +
				"value=" + ((type == Type.BIGINT) ? bigint.toString() : String.valueOf(value)) +
				'}';
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		
		BACnetUnsigned that = (BACnetUnsigned) o;
		
		// Comparing types first is enough, because each value maps to exactly one type.
		if (type != that.type)
			return false;
		if (type == Type.BIGINT)
			return bigint.equals(that.bigint);
		return value == that.value;
	}
	
	@Override
	public int hashCode() {
		if (type == Type.BIGINT)
			return bigint.hashCode();
		if (type == Type.INT)
			return (int) value;
		// Folds the high 32 bits into the low 32, the same way Long.hashCode does.
		return (int) (value ^ (value >>> 32));
	}
	
	
}
