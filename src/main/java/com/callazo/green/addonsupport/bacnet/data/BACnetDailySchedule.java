/*
 * Wraps one day's list of time-value entries. The Collection and varargs constructors both convert
 * their input to a BACnetList and delegate to the first constructor, so the field always holds a
 * BACnetList.
 */
package com.callazo.green.addonsupport.bacnet.data;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public final class BACnetDailySchedule implements BACnetAny {
    @NotNull
    private final BACnetList<BACnetTimeValue> timeValues;

    public BACnetDailySchedule(@NotNull BACnetList<BACnetTimeValue> timeValues) {
        this.timeValues = timeValues;
    }

    public BACnetDailySchedule(@NotNull Collection<BACnetTimeValue> timeValues) {
        this(new BACnetList<>(timeValues));
    }

    /**
     * Called with no arguments, this passes an empty array to BACnetList.
     */
    public BACnetDailySchedule(@NotNull BACnetTimeValue... timeValues) {
        this(new BACnetList<>(timeValues));
    }

    @NotNull
    public BACnetList<BACnetTimeValue> getTimeValues() {
        return timeValues;
    }

    @Override
    public String toString() {
        return "BACnetDailySchedule{" +
                "timeValues=" + timeValues +
                '}';
    }

    /**
     * Equality and hashing depend only on the list, through BACnetList's own equals and hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o != null && getClass() == o.getClass() && timeValues.equals(((BACnetDailySchedule) o).timeValues);
    }

    @Override
    public int hashCode() {
        return timeValues.hashCode();
    }
}
