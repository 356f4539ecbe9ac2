/*
 * Pairs a time of day with the value that applies from that time, as an immutable value object;
 * equality and hashing both use the time and the value, so two entries match only when both parts
 * do.
 */
package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable BACnetTimeValue, one entry of a daily schedule: the time of day and the primitive
 * value that takes effect at that time.
 */
public final class BACnetTimeValue implements BACnetAny {
    @NotNull
    private final BACnetTime time;
    @NotNull
    private final BACnetAny value;

    public BACnetTimeValue(@NotNull BACnetTime time, @NotNull BACnetAny value) {
        this.time = time;
        this.value = value;
    }

    @NotNull
    public BACnetTime getTime() {
        return time;
    }

    @NotNull
    public BACnetAny getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "BACnetTimeValue{" +
                "time=" + time +
                ", value=" + value +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BACnetTimeValue that = (BACnetTimeValue) o;
        // Both fields are marked non-null, so they are compared directly with no null checks; the
        // time is compared first, then the value.
        return time.equals(that.time) && value.equals(that.value);
    }

    @Override
    public int hashCode() {
        int result = time.hashCode();
        // Uses the usual 31-multiplier mix of the same two fields equals uses, so equal entries
        // always hash alike.
        result = 31 * result + value.hashCode();
        return result;
    }
}
