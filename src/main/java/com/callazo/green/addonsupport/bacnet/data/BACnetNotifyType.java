package com.callazo.green.addonsupport.bacnet.data;

import com.callazo.green.addonsupport.bacnet.impl.data.EnumCacheStrategy;

import org.jetbrains.annotations.NotNull;

/**
 * Describes the BACnetNotifyType enumerated type of your system:
 * <pre>{@code BACnetNotifyType ::= ENUMERATED {
 *  alarm      (0),
 *  event      (1),
 *  ack-notification     (2)
 *}}</pre>
 * <p>
 * The numeric value is kept as given; {@link #getValue()} maps it onto the known constants.
 */
public class BACnetNotifyType implements BACnetAny {

    /**
     * Represents the enumerated values for BACnetNotifyType as codified enums
     * <ul>
     * <li><code>alarm</code> = 0</li>
     * <li><code>event</code> = 1</li>
     * <li><code>ackNotification</code> = 2</li>
     * </ul>
     */
    public enum Values implements BACnetEnumerated.Enum {
        /**
         * Constant order is the wire number: alarm=0, event=1, ackNotification=2. Reordering the
         * constants changes the encoding.
         */
        alarm, event, ackNotification;

        @Override
        public int getNumber() {
            // The number is taken from the ordinal, so new constants must be added in numeric
            // order.
            return ordinal();
        }
    }

    /**
     * The cache is built for numbers up to ackNotification's number (2).
     */
    @NotNull
    private static final BACnetEnumerated.EnumCache<Values> valuesCache =
            EnumCacheStrategy.createArrayCache(Values.values(), Values.ackNotification.getNumber());

    /**
     * Any int is kept as given, including numbers outside 0..2, so equality and the hash use the
     * raw number.
     */
    private final int value;

    /**
     * Creates the enum member between <code>alarm</code>, <code>event</code> and <code>ackNotification</code>.
     * Other numbers are stored as well, but cannot be resolved by {@link #getValue()}.
     *
     * @param value the value, in the case of BACnetNotifyType: 0, 1, or 2
     */
    public BACnetNotifyType(int value) {
        this.value = value;
    }

    /** Same as the value constructor, except you can pass {@link BACnetNotifyType.Values} instead */
    public BACnetNotifyType(Values value) {
        this.value = value.getNumber();
    }

    /** Allows you to get the BACnetNotifyType as the Java-friendly Values enum */
    @NotNull
    public Values getValue() throws IllegalArgumentException {
        // Numbers that the cache does not resolve end up in the exception below and are not
        // returned as null.
        Values result = valuesCache.lookup(value);
        if (result == null) throw new IllegalArgumentException("Cannot find Values constant for number " + value);
        return result;
    }

    /** Gets the primitive number of the enumerated type **/
    public int getValueNumber() {
        return value;
    }

    /** Pretty prints this object */
    @Override
    public String toString() {
        return "BACnetNotifyType{value=" + value + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o != null && getClass() == o.getClass() && value == ((BACnetNotifyType) o).value;
    }

    @Override
    public int hashCode() {
        return value;
    }
}
