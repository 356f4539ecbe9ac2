package com.callazo.green.addonsupport.bacnet.data;

import com.callazo.green.addonsupport.bacnet.impl.data.EnumCacheStrategy;

import java.math.BigInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A BACnet enumerated.
 *
 * <p>
 * The BACnet specification fixes the size of an enumerated value to a non-negative 32-bit value.
 * However, in some cases (such as for vendor extensions), larger values may be encountered in the wild.
 * This class handles these larger values as described below.
 * </p><p>
 * Note that {@link #equals(Object)} and {@link #hashCode()} treat
 * instances with bigint values as distinct from instances with simple int or long values
 * so hashCode-based collections may in some cases treat equivalent values as different.
 * </p>
 *
 * @see EnumCache
 * @see BACnetAny
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class BACnetEnumerated implements BACnetAny {
    /**
     * A number-backed Enum from which instances of {@link BACnetEnumerated} can be created.
     * @see BACnetEnumerated
     */
    public interface Enum {
        /**
         * Returns the number associated with this enum value
         */
        int getNumber();
    }

    /**
     * A cache of value-backed Enums from which instances of {@link BACnetEnumerated} can be obtained.
     * @see #createCache(Class)
     * @see BACnetEnumerated
     */
    public interface EnumCache<T extends Enum> {
        /**
         * Attempts to find the enum associated with the specified number.
         *
         * @param number the number value to search for
         * @return the enum associated with the specified value, or {@code null} if none is found
         */
        @Nullable
        T lookup(int number);
    }


    /**
     * Creates an EnumCache that can lookup any enum value with an associated number
     * @return an EnumCache that can be used to find enum values when the associated number is known
     * @throws IllegalArgumentException if the specified {@code enumClass} is not an enum type
     * @see EnumCache#lookup(int)
     */
    @NotNull
    public static <T extends Enum> EnumCache<T> createCache(@NotNull Class<T> enumClass) {
        // getEnumConstants returns null for a non-enum class, so the check must run before the
        // cache is built.
        if (!enumClass.isEnum()) throw new IllegalArgumentException("Can only create cache for enum type");
        return EnumCacheStrategy.createCache(enumClass.getEnumConstants());
    }

    /**
     * Constants describing what type of value is stored in this BACnetEnumerated
     */
    private enum Type {
        /**
         * Each value lives in exactly one representation, chosen by magnitude, and equals and
         * hashCode depend on that choice.
         */
        BIGINT, // value stored in bigint
        LONG,   // value stored in value, but doesn't fit in int
        INT     // value stored in value. fits in an int
    }
    private final Type type;
    private final BigInteger bigint;
    private final long value;

    /* Constructors */

    /**
     * Create an instance backed by an int value
     * @throws IllegalArgumentException if the value is negative
     */
    public BACnetEnumerated(int value) throws IllegalArgumentException {
        // Negative ints are rejected, so an INT instance always holds a value from 0 to
        // Integer.MAX_VALUE.
        if (value < 0) throw new IllegalArgumentException("Cannot create a BACnetEnumerated with a signed value");
        this.type = Type.INT;
        this.bigint = null;
        this.value = value;
    }

    /**
     * Create an instance backed by an associated enum value
     */
    public <T extends Enum> BACnetEnumerated(@NotNull T value) {
        this(value.getNumber());
    }

    /**
     * Create an instance backed by a long value
     * @throws IllegalArgumentException if the value is negative
     */
    public BACnetEnumerated(long value) throws IllegalArgumentException {
        if (value < 0) throw new IllegalArgumentException("Cannot create a BACnetEnumerated with a signed value");
        // A non-negative value up to 2147483647 is stored as INT. A value of 2147483648 or more is
        // stored as LONG, so a given number always gets the same type whichever constructor built
        // it.
        this.type = value<=Integer.MAX_VALUE ? Type.INT : Type.LONG;
        this.bigint = null;
        this.value = value;
    }

    /**
     * Create an instance backed by a bigint value
     * @throws IllegalArgumentException if the value is negative
     */
    public BACnetEnumerated(BigInteger value) throws IllegalArgumentException {
        // signum is checked first, so bitLength below always measures a non-negative number.
        if (value.signum()==-1) throw new IllegalArgumentException("Cannot create a BACnetEnumerated with a signed value");
        // bitLength under 32 means the value fits in a non-negative int. For example, 2^31 has
        // bitLength 32 and moves on to LONG.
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
            this.value = 0; // this value is never used, see below
        }
    }


    /* Methods to support number-backed enum values */

    /**
     * Returns an enum of the specified type referenced by the value in this object
     * @param enumClass the enum type to be returned
     * @throws IllegalArgumentException if the specified {@code enumClass} is not an enum type or the value doesn't correspond to an enum value.
     * @throws UnsupportedOperationException if the value doesn't fit into an int
     */
    @NotNull
    public <T extends Enum> T getValue(@NotNull Class<T> enumClass) throws IllegalArgumentException {
        if (!enumClass.isEnum()) throw new IllegalArgumentException("Can only get values for enum type");
        // Both the cast to int and the enum numbers need the value to be an int, and a LONG value
        // would be truncated by the cast.
        if (!isSimpleInt()) throw new UnsupportedOperationException("Cannot get value as enum unless the value is a simple int");
        for (T anEnum : enumClass.getEnumConstants()) {
            // The constants are searched one by one, so this takes linear time. Use the EnumCache
            // overload when lookups are frequent.
            if (anEnum.getNumber()==(int)value) return anEnum;
        }
        throw new IllegalArgumentException("Cannot find enum for number " + value);
    }

    /**
     * Returns the enum referenced by the value in this object
     * @param enumCache the cache to use to resolve the enum value
     * @throws IllegalArgumentException if the value doesn't correspond to an enum value.
     * @throws UnsupportedOperationException if the value doesn't fit into an int
     */
    @NotNull
    public <T extends Enum> T getValue(@NotNull EnumCache<T> enumCache) throws IllegalArgumentException {
        // The type is checked before the cast so that a LONG value is never silently truncated.
        if (!isSimpleInt()) throw new UnsupportedOperationException("Cannot get value as enum unless the value is a simple int");
        T result = enumCache.lookup((int)value);
        if (result==null) throw new IllegalArgumentException("Cannot find enum for number " + value);
        return result;
    }

    /* Methods to allow users to unpack non-enum values */

    /**
     * Returns a BigInteger with the value stored in this object
     */
    public BigInteger getBigInteger() {
        if (type==Type.BIGINT) {
            // For BIGINT instances the value field is 0 and must not be read.
            return bigint;
        } else return BigInteger.valueOf(value);
    }

    /**
     * Indicates is this value is a simple integer that fits into an int
     */
    public boolean isSimpleInt() {
        return type==Type.INT;
    }

    /**
     * Returns the value as an int.
     * @throws UnsupportedOperationException if the value doesn't fit into an int
     */
    public int asInt() throws UnsupportedOperationException {
        if (!isSimpleInt()) throw new UnsupportedOperationException("Cannot get " + this + " as an int (it doesn't fit!)");
        return (int)value;
    }

    /**
     * Indicates is this value is a simple integer that fits into a long
     */
    public boolean isSimpleLong() {
        return type==Type.INT || type==Type.LONG;
    }

    /**
     * Returns the value as a long.
     * @throws UnsupportedOperationException if the value doesn't fit into a long
     */
    public long asLong() throws UnsupportedOperationException {
        if (!isSimpleLong()) throw new UnsupportedOperationException("Cannot get " + this + " as a long (it doesn't fit!)");
        return value;
    }

    @Override
    public String toString() {
        return "BACnetEnumerated{" +
               "value=" + (type==Type.BIGINT ? bigint.toString() : String.valueOf(value)) +
               '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        BACnetEnumerated that = (BACnetEnumerated) o;

        // The type decides equality, but the constructors normalise by magnitude. An instance with
        // the same numeric value therefore has the same type, whichever constructor built it.
        if (type!=that.type) return false;
        if (type==Type.BIGINT) return bigint.equals(that.bigint);
        else return value==that.value;
    }

    @Override
    public int hashCode() {
        // The hash is computed separately for each representation, so that equal instances, which
        // always share a type, get equal hashes.
        if (type==Type.BIGINT) {
            return bigint.hashCode();
        } else if (type==Type.INT) {
            return (int)value;
        } else return (int)(value ^ (value >>> 32));
    }
}
