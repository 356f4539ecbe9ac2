/*
 * Property definition with a fixed array index that overrides the base getIndex of -1, so equals,
 * hashCode and compareTo separate entries of one property by index.
 */
package com.callazo.green.addonsupport.bacnet.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;

import org.jetbrains.annotations.NotNull;

public class IndexPropertyDefinition<P extends BACnetAny> extends PropertyDefinition<P> {
    private final int index;

    /**
     * Package-private, so only code in this package can create one.
     */
    IndexPropertyDefinition(@NotNull PropertyType<P> type, @NotNull PropertyIdentifier propId, int index) {
        super(type, propId);
        this.index = index;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return "IndexPropertyDefinition{" +
                "propId=" + getIdentifier() +
                ", type=" + getType() +
                ", index=" + getIndex() +
                '}';
    }
}
