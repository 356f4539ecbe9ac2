/*
 * Bundles an authentication factor's enumerated format type, unsigned format class and
 * octet-string value. The fields are final and set only in the constructor. Equality and hashing
 * use all three fields, and the string form prints each one.
 */
package com.callazo.green.addonsupport.bacnet.data;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class BACnetAuthenticationFactor implements BACnetAny {
    private final @NotNull BACnetEnumerated formatType;
    private final @NotNull BACnetUnsigned formatClass;
    private final @NotNull BACnetOctetString value;

    public BACnetAuthenticationFactor(@NotNull BACnetEnumerated formatType, @NotNull BACnetUnsigned formatClass, @NotNull BACnetOctetString value) {
        this.formatType = formatType;
        this.formatClass = formatClass;
        this.value = value;
    }

    public @NotNull BACnetEnumerated getFormatType() {
        return formatType;
    }

    public @NotNull BACnetUnsigned getFormatClass() {
        return formatClass;
    }

    public @NotNull BACnetOctetString getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "BACnetAuthenticationFactor{" +
                "formatType=" + formatType +
                ", formatClass=" + formatClass +
                ", value=" + value +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BACnetAuthenticationFactor)) return false;
        BACnetAuthenticationFactor that = (BACnetAuthenticationFactor) o;
        // Objects.equals tolerates nulls, so an instance built with a null field still compares
        // without throwing, despite the @NotNull marks.
        return Objects.equals(formatType, that.formatType)
                && Objects.equals(formatClass, that.formatClass)
                && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        // Objects.hash over the same three fields equals uses, and it is also null-tolerant.
        return Objects.hash(formatType, formatClass, value);
    }
}
