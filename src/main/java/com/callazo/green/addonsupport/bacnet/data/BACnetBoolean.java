package com.callazo.green.addonsupport.bacnet.data;

/**
 * An immutable value class corresponding to a BACnet Boolean. TRUE and FALSE are shared
 * instances, but equality compares the value, so new instances equal them.
 */
public final class BACnetBoolean implements BACnetAny {
    public static final BACnetBoolean TRUE = new BACnetBoolean(true);
    public static final BACnetBoolean FALSE = new BACnetBoolean(false);

    private final boolean value;

    public BACnetBoolean(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "BACnetBoolean{" +
                "value=" + value +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // Compares the value rather than identity, so new BACnetBoolean(true) equals TRUE. Use
        // equals, not ==.
        return o != null && getClass() == o.getClass() && value == ((BACnetBoolean) o).value;
    }

    @Override
    public int hashCode() {
        // Returns 1 for true and 0 for false, consistent with equals.
        return value ? 1 : 0;
    }
}
