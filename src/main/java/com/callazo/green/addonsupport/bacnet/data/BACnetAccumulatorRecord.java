/*
 * Holds one accumulator reading: its timestamp, the present and accumulated unsigned values, and
 * an enumerated status. The four fields are final, set once by the constructor and only read
 * afterwards. Equality, hashing and the string form all use every field, so two records match only
 * when all four parts are equal.
 */
package com.callazo.green.addonsupport.bacnet.data;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Accumulator status record which contains the timestamp when the reading was or should be taken, the present value of
 * the accumulator, and its status
 */
public class BACnetAccumulatorRecord implements BACnetAny {
    private final @NotNull BACnetDateTime timestamp;
    private final @NotNull BACnetUnsigned presentValue;
    private final @NotNull BACnetUnsigned accumulatedValue;
    private final @NotNull BACnetEnumerated accumulatorStatus;

    public BACnetAccumulatorRecord(@NotNull BACnetDateTime timestamp,
                                   @NotNull BACnetUnsigned presentValue,
                                   @NotNull BACnetUnsigned accumulatedValue,
                                   @NotNull BACnetEnumerated accumulatorStatus) {
        this.timestamp = timestamp;
        this.presentValue = presentValue;
        this.accumulatedValue = accumulatedValue;
        this.accumulatorStatus = accumulatorStatus;
    }

    @NotNull
    public BACnetDateTime getTimestamp() {
        return timestamp;
    }

    @NotNull
    public BACnetUnsigned getPresentValue() {
        return presentValue;
    }

    @NotNull
    public BACnetUnsigned getAccumulatedValue() {
        return accumulatedValue;
    }

    @NotNull
    public BACnetEnumerated getAccumulatorStatus() {
        return accumulatorStatus;
    }

    @Override
    public String toString() {
        return "BACnetAccumulatorRecord{" +
                "timestamp=" + timestamp +
                ", presentValue=" + presentValue +
                ", accumulatedValue=" + accumulatedValue +
                ", accumulatorStatus=" + accumulatorStatus +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The class is not final, and instanceof rather than a class check lets a subclass
        // instance compare equal to a base record with the same four fields.
        if (!(o instanceof BACnetAccumulatorRecord)) return false;
        BACnetAccumulatorRecord that = (BACnetAccumulatorRecord) o;
        return Objects.equals(timestamp, that.timestamp) &&
                Objects.equals(presentValue, that.presentValue) &&
                Objects.equals(accumulatedValue, that.accumulatedValue) &&
                Objects.equals(accumulatorStatus, that.accumulatorStatus);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal records always share a hash
        // code.
        return Objects.hash(timestamp, presentValue, accumulatedValue, accumulatorStatus);
    }
}
