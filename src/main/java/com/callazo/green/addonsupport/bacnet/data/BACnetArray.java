package com.callazo.green.addonsupport.bacnet.data;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable BACnetARRAY of values of one type. As a {@link List} it is indexed from 0, while
 * BACnet array indexes start at 1 (index 0 on the wire is the array size), so BACnet index i is
 * {@code get(i - 1)}. It equals another BACnetArray with equal elements in the same order.
 */
public final class BACnetArray<T extends BACnetAny> extends AbstractList<T> implements BACnetAny {
    @NotNull
    private final List<T> values;

    /**
     * Creates an empty array.
     */
    public BACnetArray() {
        // Uses a shared immutable empty list, so size is 0 and the array cannot change.
        this.values = Collections.emptyList();
    }

    /**
     * Creates an array holding a copy of the given values, in their iteration order.
     */
    public BACnetArray(@NotNull Collection<? extends T> values) {
        // Copying before wrapping keeps the array unchanged even if the caller later modifies its
        // collection.
        this.values = Collections.unmodifiableList(new ArrayList<T>(values));
    }

    /**
     * Creates an array holding the given values, in order.
     */
    @SafeVarargs
    public BACnetArray(@NotNull T... values) {
        // Arrays.asList is copied by the collection constructor, so later writes to the passed
        // array do not show in this one.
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
        // The class check makes it unequal to a plain List holding the same elements, which
        // AbstractList.equals alone would accept.
        return o != null && getClass() == o.getClass() && super.equals(o);
    }

    @Override
    public int hashCode() {
        // Keeps AbstractList's element-based hash, so arrays equal under equals also hash alike.
        return super.hashCode();
    }

    @Override
    public String toString() {
        return "BACnetArray{" +
                "values=" + values +
                '}';
    }
}
