package com.callazo.green.addonsupport.bacnet.data;

import java.math.BigInteger;

/**
 * A BACnet Integer
 * 
 * <p>
 * The BACnet specification fixes the size of an integer to a 32-bit value.
 * However, in some cases (such as for vendor extensions), larger values may be encountered in the wild.
 * This class handles these larger values as described below.
 * </p><p>
 * Note that {@link #equals(Object)} and {@link #hashCode()} treat instances with bigint values as distinct from
 * instances with simple int or long values so hashCode-based collections may in some cases treat equivalent values
 * as different.
 * </p>
 */
@SuppressWarnings("unused")
public final class BACnetInteger implements BACnetAny {

    private enum Type {
        BIGINT, // value stored in bigint
        LONG,   // value stored in value, but doesn't fit in int
        INT     // value stored in value. fits in an int
    }
    private final Type type;
    private final BigInteger bigint;
    private final long value;


    /**
     * Create an instance backed by an int value
     */
    public BACnetInteger(int value) {
        this.type = Type.INT;
        this.bigint = null;
        this.value = value;
    }

    /**
     * Create an instance backed by a long value
     */
    public BACnetInteger(long value) {
        // Any value in the int range is stored as INT, so new BACnetInteger(5L) equals new
        // BACnetInteger(5).
        this.type = (value>=Integer.MIN_VALUE && value<=Integer.MAX_VALUE) ? Type.INT : Type.LONG;
        this.bigint = null;
        this.value = value;
    }

    /**
     * Create an instance backed by a bigint value
     */
    public BACnetInteger(BigInteger value) throws IllegalArgumentException {
        // Negative numbers are allowed here. bitLength leaves out the sign bit, so
        // Integer.MIN_VALUE has bitLength 31 and becomes INT, and Long.MIN_VALUE has bitLength 63
        // and becomes LONG.
        if (value.bitLength()<32) {
            this.type = Type.INT;
            this.bigint = null;
            this.value = value.intValue();
        } else if (value.bitLength()<64) {
            this.type = Type.LONG;
            this.bigint = null;
            this.value = value.longValue();
        } else {
            this.type = Type.BIGINT;
            this.bigint = value;
            // BIGINT is used only for values outside the long range, so normalised instances never
            // overlap with the LONG representation.
            this.value = 0; // this value is never used, see below
        }
    }

    /* Methods to allow users to unpack the value */

    /**
     * Returns a BigInteger with the value stored in this object.
     */
    public BigInteger getBigInteger() {
        if (type==Type.BIGINT) {
            return bigint;
        } else return BigInteger.valueOf(value);
    }

    /**
     * Indicates is this value is a simple integer that fits into an int.
     */
    public boolean isSimpleInt() {
        return type==Type.INT;
    }

    /**
     * Returns the value as an int.
     * @throws UnsupportedOperationException if the value doesn't fit into an int.
     */
    public int asInt() throws UnsupportedOperationException {
        if (!isSimpleInt()) throw new UnsupportedOperationException("Cannot get " + this + " as an int (it doesn't fit!)");
        // This cast is lossless because INT is chosen only when the value lies in the int range.
        return (int)value;
    }

    /**
     * Indicates is this value is a simple integer that fits into a long.
     */
    public boolean isSimpleLong() {
        return type==Type.INT || type==Type.LONG;
    }

    /**
     * Returns the value as a long.
     * @throws UnsupportedOperationException if the value doesn't fit into a long.
     */
    public long asLong() throws UnsupportedOperationException {
        if (!isSimpleLong()) throw new UnsupportedOperationException("Cannot get " + this + " as a long (it doesn't fit!)");
        return value;
    }

    @Override
    public String toString() {
        return "BACnetInteger{" +
               "value=" + (type==Type.BIGINT ? bigint.toString() : String.valueOf(value)) +
               '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        BACnetInteger that = (BACnetInteger) o;

        // Equality holds only within the same representation. Constructor normalisation keeps
        // numerically equal values in the same type.
        if (type!=that.type) return false;
        if (type==Type.BIGINT) return bigint.equals(that.bigint);
        else return value==that.value;
    }

    @Override
    public int hashCode() {
        if (type==Type.BIGINT) {
            return bigint.hashCode();
        } else if (type==Type.INT) {
            return (int)value;
        } else return (int)(value ^ (value >>> 32));
    }
}
