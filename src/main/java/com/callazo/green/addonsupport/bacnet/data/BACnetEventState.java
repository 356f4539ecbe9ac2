package com.callazo.green.addonsupport.bacnet.data;

import com.callazo.green.addonsupport.bacnet.impl.data.EnumCacheStrategy;

import org.jetbrains.annotations.NotNull;

/**
 * A BACnet event-state.
 */
@SuppressWarnings({"unused"})
public class BACnetEventState implements BACnetAny {
    /**
     * Possible BACnet event states.
     */
    public enum Values implements BACnetEnumerated.Enum {
        normal,
        fault,
        offnormal,
        high_limit,
        low_limit,
        life_safety_alarm;

        /**
         * Returns the number for this enum value.
         */
        @Override
        public int getNumber() {
            // The number is the declaration order. Inserting or reordering constants changes the
            // encoded values.
            return ordinal();
        }
    }
    @NotNull
    private static final BACnetEnumerated.EnumCache<Values> valuesCache = EnumCacheStrategy.createArrayCache(Values.values(), Values.life_safety_alarm.getNumber());

    private int value;

    // Any int is accepted, including non-standard or negative states. getValue throws for these,
    // while getValueNumber still returns them.
    public BACnetEventState(int value) {
        this.value = value;
    }
    public BACnetEventState(Values value) {
        this.value = value.getNumber();
    }

    /**
     * Returns the enum referenced by the value in this object.
     *
     * <p>
     * If some other non-standard value is needed, use {@link #getValueNumber()}.
     * </p>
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
        return "BACnetEventState{" +
               "value=" + value +
               '}';
    }

    public boolean equals(Object o) {
        return this == o || !((o == null) || (getClass() != o.getClass())) && value == ((BACnetEventState) o).value;
    }

    public int hashCode() {
        return value;
    }
}
