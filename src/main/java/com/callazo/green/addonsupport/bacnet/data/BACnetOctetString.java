package com.callazo.green.addonsupport.bacnet.data;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Represents the OctetString type, holding binary data which can be shown in hexadecimal format.
 *
 * <p>The octet string is implemented as a non-null array of (primitive) octets; an empty
 * octet string uses a shared length-0 array.</p>
 */
public final class BACnetOctetString implements BACnetAny {

    /**
     * Shared across instances; it is never handed out mutably in a way that matters, because it
     * has length 0.
     */
    private final static byte[] EMPTY_BYTES = new byte[0];
    @NotNull
    private final byte[] value;

    /**
     * Creates the empty version by setting the array to a length-0 array.
     */
    public BACnetOctetString() {
        this.value = EMPTY_BYTES;
    }

    /**
     * Sets the value of the octet string to the value passed in, but by copying contents. If length of
     * given array is 0, it just sets it to the already defined, immutable constant EMPTY_BYTES.
     */
    public BACnetOctetString(@NotNull byte[] value) {
        // The caller's array is copied, so later changes to it do not affect this object.
        this.value = value.length == 0 ? EMPTY_BYTES : copy(value);
    }

    private static byte[] copy(byte[] b) {
        return Arrays.copyOf(b, b.length);
    }

    /**
     * Same idea as the byte-array constructor, in that the returned array is a copy of the internally stored value.
     * If it is a length 0 array, it returns the static value EMPTY_BYTES.
     */
    @NotNull
    public byte[] getValue() {
        // Returns a copy so callers cannot change the stored bytes. The empty array is shared
        // safely because it has no elements.
        return value == EMPTY_BYTES ? value : copy(value);
    }

    /** Gets the length (in bytes) of this object, similar to an array. */
    public int getLength() {
        return value.length;
    }

    /** Gets the byte at the given index, for convenience so you don't have to retrieve the array */
    public byte getByte(int index) {
        // The index is not checked; out-of-range values throw ArrayIndexOutOfBoundsException.
        return value[index];
    }

    /**
     * Formats the array of bytes as space-delimited uppercase hexadecimal.
     * Example: <code>01 0C 0F</code>, or <code>0C</code>.
     */
    public String asHexString() {
        int iMax = value.length - 1;
        if (iMax == -1)
            return "";

        // The capacity is exact: 2 hex digits per byte plus one fewer separator. For example, 3
        // bytes need 8 characters.
        StringBuilder sb = new StringBuilder(value.length * 3 - 1);
        for (int i = 0; ; i++) {
            byte b = value[i];

            // Masking with & 0xF removes sign extension, so byte -1 prints as FF.
            sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));

            if (i == iMax)
                return sb.toString();

            sb.append(' ');
        }
    }

    @Override
    public String toString() {
        return "BACnetOctetString{" +
                "value=" + asHexString() +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o != null && getClass() == o.getClass() && Arrays.equals(value, ((BACnetOctetString) o).value);
    }

    // lazy initialized and saved hashcode value ( 0 indicates not yet initialized)
    private int hash;

    @Override
    public int hashCode() {
        int h = hash;
        // An empty array, or contents that hash to 0, are recomputed on each call. The result is
        // the same either way.
        if (h == 0 && value.length > 0) {
            hash = h = Arrays.hashCode(value);
        }
        return h;
    }
}
