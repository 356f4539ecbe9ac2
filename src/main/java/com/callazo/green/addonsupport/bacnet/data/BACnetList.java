package com.callazo.green.addonsupport.bacnet.data;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable BACnetLIST of values of one type, kept in the order given. Unlike
 * {@link BACnetArray} a BACnet list has no index on the wire. It equals another BACnetList with
 * equal elements in the same order.
 */
public final class BACnetList<T extends BACnetAny> extends AbstractList<T> implements BACnetAny {
    @NotNull
    private final List<T> values;

    /**
     * Creates an empty list.
     */
    public BACnetList() {
        // The shared empty list cannot be changed, and this list equals any other empty
        // BACnetList.
        this.values = Collections.emptyList();
    }

    /**
     * Creates a list holding a copy of the given values, in their iteration order.
     */
    public BACnetList(@NotNull Collection<? extends T> values) {
        // Copying means later changes to the caller's collection do not show here. A null
        // collection throws NullPointerException.
        this.values = Collections.unmodifiableList(new ArrayList<T>(values));
    }

    /**
     * Creates a list holding the given values, in order.
     */
    @SafeVarargs
    public BACnetList(@NotNull T... values) {
        this(Arrays.asList(values));
    }

    @Override
    public T get(int index) {
        return values.get(index);
    }

    @Override
    public int size() {
        return values.size();
    }

    /**
     * Equal only to the same kind of collection with equal elements in the same order.
     */
    @Override
    public boolean equals(Object o) {
        // A plain List with the same elements is not equal to this list, because the classes must
        // match.
        return o != null && getClass() == o.getClass() && super.equals(o);
    }

    @Override
    public int hashCode() {
        // This is the element-based List hash, so lists that are equal here hash alike.
        return super.hashCode();
    }

    @Override
    public String toString() {
        return "BACnetList{" +
                "values=" + values +
                '}';
    }
}
