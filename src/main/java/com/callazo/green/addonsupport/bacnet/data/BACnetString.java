package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable value class corresponding to a BACnet CharacterString. The text is held as a Java
 * String; the character set is chosen when it is encoded.
 */
public final class BACnetString implements BACnetAny {
    @NotNull
    private final String value;

    /**
     * Creates the empty string.
     */
    public BACnetString() {
        // The empty string is a value, not an absent one, and equals any other empty BACnetString.
        this("");
    }

    public BACnetString(@NotNull String value) {
        this.value = value;
    }

    @NotNull
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "BACnetString{" +
                "value='" + value + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The comparison is exact Java text. No character set is held, so none takes part.
        return value.equals(((BACnetString) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
