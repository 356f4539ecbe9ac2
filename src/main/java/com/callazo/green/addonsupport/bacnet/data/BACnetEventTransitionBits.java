package com.callazo.green.addonsupport.bacnet.data;

import java.util.Arrays;

/**
 * A BACnet event-transition-bits.
 */
@SuppressWarnings({"unused"})
public class BACnetEventTransitionBits implements BACnetAny {
    private final BACnetBitString data;

    /**
     * Creates an event-transition-bits object. The order of the bits places `offNormal` first, followed by
     * `fault`, and `normal`.
     */
    public BACnetEventTransitionBits(boolean offNormal, boolean fault, boolean normal) {
        // The array order is the BACnet bit order: index 0 is to-offnormal, 1 is to-fault and 2 is
        // to-normal. The getters depend on this order.
        this.data = new BACnetBitString(new boolean[]{offNormal, fault, normal});
    }

    /**
     * Creates a event-transition-bits object from an array of booleans.
     */
    public BACnetEventTransitionBits(boolean[] values) {
        // The length is not checked, so a shorter array can make the bit getters fail.
        this.data = new BACnetBitString(values);
    }

    /**
     * Returns the values of the object as an array of booleans in the BACnet defined order.
     */
    public boolean[] getValues() {
        return data.getBooleanArray();
    }


    /**
     * Returns the TO-OFFNORMAL bit.
     */
    public boolean isOffNormal() {
        return data.getBit(0);
    }

    /**
     * Returns the TO-FAULT bit.
     */
    public boolean isFault() {
        return data.getBit(1);
    }

    /**
     * Returns the TO-NORMAL bit.
     */
    public boolean isNormal() {
        return data.getBit(2);
    }


    public String toString() {
        return "BACnetEventTransitionBits{" +
               "value=" + Arrays.toString(data.getBooleanArray()) +
               '}';
    }

    public boolean equals(Object o) {
        // There is no identity shortcut here, but the result matches one because data equality
        // decides it.
        return o != null && (getClass() == o.getClass()) && data.equals(((BACnetEventTransitionBits) o).data);
    }

    public int hashCode() {
        return data.hashCode();
    }
}
