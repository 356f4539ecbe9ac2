package com.callazo.green.addonsupport.bacnet.data;

import java.util.Objects;

/**
 * Describes the BACnetLogStatus bitstring:
 * <pre>{@code BACnetLogStatus ::= BIT STRING {
 * log-disabled    (0),
 * buffer-purged   (1),
 * log-interrupted (2)
 * }}</pre>
 * Will ignore any bits beyond those defined by this production.
 */
public class BACnetLogStatus implements BACnetAny {
    private final BACnetBitString content;

    /** Allows you to create a control-flag with each flag toggle */
    public BACnetLogStatus(boolean logDisabled, boolean bufferPurged, boolean logInterrupted) {
        // Bit order follows the production: 0 log-disabled, 1 buffer-purged, 2 log-interrupted.
        content = new BACnetBitString(new boolean[]{logDisabled, bufferPurged, logInterrupted});
    }

    /** Allows you to create a control-flag with a sequence of bits */
    public BACnetLogStatus(boolean[] status) {
        // Only the first three entries are copied, so extra bits are dropped. An array shorter
        // than 3 throws ArrayIndexOutOfBoundsException.
        boolean[] safeStatus = new boolean[3];
        for (int i = 0; i < 3; i++)
            safeStatus[i] = status[i];

        content = new BACnetBitString(safeStatus);
    }

    /** Gets the logDisabled flag, as per the description */
    public boolean isLogDisabled() {
        return content.getBit(0);
    }

    /** Gets the bufferPurged flag, as per the description */
    public boolean isBufferPurged() {
        return content.getBit(1);
    }

    /** Gets the logInterrupted flag, as per the description */
    public boolean isLogInterrupted() {
        return content.getBit(2);
    }

    /** Provides this object as a bitstring (which implements BACnetAny). Useful for de/encoding */
    public BACnetBitString asBitString() {
        return content;
    }

    @Override
    public String toString() {
        return "BACnetLogStatus {" +
                "LogDisabled=" + isLogDisabled() +
                ", BufferPurged=" + isBufferPurged() +
                ", LogInterrupted=" + isLogInterrupted() +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BACnetLogStatus that = (BACnetLogStatus) o;
        // Equality compares only the three defined flags.
        return isLogDisabled() == that.isLogDisabled() &&
                isBufferPurged() == that.isBufferPurged() &&
                isLogInterrupted() == that.isLogInterrupted();
    }

    @Override
    public int hashCode() {
        return Objects.hash(content);
    }
}
