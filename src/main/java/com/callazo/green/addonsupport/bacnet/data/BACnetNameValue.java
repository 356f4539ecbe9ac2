package com.callazo.green.addonsupport.bacnet.data;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable BACnetNameValue: a name and an optional value. The value is a primitive or a
 * BACnetDateTime; a pair made from the name alone holds {@link BACnetNull#instance}.
 */
public final class BACnetNameValue implements BACnetAny {
    @NotNull
    private final BACnetString name;
    @NotNull
    private final BACnetAny value;

    public BACnetNameValue(@NotNull BACnetString name) {
        // A name-only pair stores BACnetNull.instance, so it equals a pair built with that value
        // passed explicitly.
        this(name, BACnetNull.instance);
    }

    public BACnetNameValue(@NotNull BACnetString name, @NotNull BACnetAny value) {
        this.name = name;
        this.value = value;
    }

    @NotNull
    public BACnetString getName() {
        return name;
    }

    /**
     * @return the value, or {@link BACnetNull#instance} when the pair carries no value
     */
    @NotNull
    public BACnetAny getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "BACnetNameValue{" +
                "name=" + name +
                ", value=" + value +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BACnetNameValue that = (BACnetNameValue) o;
        // Both parts must be equal. Pairs with the same name and different values are different.
        return name.equals(that.name) && value.equals(that.value);
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        // This combines the two hashes in the same way equals compares them, name first.
        result = 31 * result + value.hashCode();
        return result;
    }
}
