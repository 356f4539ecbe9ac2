package com.callazo.green.addonsupport.bacnet.data;

import com.callazo.green.addonsupport.bacnet.impl.data.EnumCacheStrategy;

import org.jetbrains.annotations.NotNull;

/**
 * A BACnet IP-mode.
 */
@SuppressWarnings({"unused"})
public class BACnetIPMode implements BACnetAny {
    /**
     * Possible BACnet IP modes.
     */
    public enum Values implements BACnetEnumerated.Enum {
        normal,
        foreign,
        bbmd;

        /**
         * Returns the number for this enum value.
         */
        @Override
        public int getNumber() {
            // The ordinal is the wire number, so the constants must stay in declaration order:
            // normal=0, foreign=1, bbmd=2.
            return ordinal();
        }
    }
    @NotNull
    private static final BACnetEnumerated.EnumCache<Values> valuesCache = EnumCacheStrategy.createArrayCache(Values.values(), Values.bbmd.getNumber());

    private final int value;

    // Unknown numbers are kept as they are, and only getValue rejects them.
    public BACnetIPMode(int value) {
        this.value = value;
    }
    public BACnetIPMode(Values value) {
        this.value = value.getNumber();
    }

    /**
     * Returns the enum referenced by the value in this object. If some other non-standard value is needed,
     * use {@link #getValueNumber()}.
     *
     * @throws IllegalArgumentException if the value doesn't correspond to an enum value
     */
    @NotNull
    public Values getValue() throws IllegalArgumentException {
        Values result = valuesCache.lookup(value);
        if (result==null) throw new IllegalArgumentException("Cannot find Values constant for number " + value);
        return result;
    }

    /**
     * Returns the number stored in this object, regardless of if the number corresponds to an enum value.
     */
    public int getValueNumber() {
        return value;
    }

    public String toString() {
        return "BACnetIPMode{" +
               "value=" + value +
               '}';
    }

    public boolean equals(Object o) {
        return this == o || !((o == null) || (getClass() != o.getClass())) && value == ((BACnetIPMode) o).value;
    }

    public int hashCode() {
        return value;
    }
}
