package com.callazo.green.addonsupport.view.control.properties.storage;

import java.util.Arrays;
import java.util.Objects;
import org.jetbrains.annotations.Nullable;

/**
 * A resource (its bytes and public path) held by the custom data of a control.
 */
public class DataInfo {
    @Nullable
    private final byte[] data;
    @Nullable
    private final String name;

    public DataInfo(@Nullable byte[] data, @Nullable String name) {
        this.data = data;
        this.name = name;
    }

    /**
     * @return the bytes of the resource
     */
    @Nullable
    public byte[] getData() {
        return data;
    }

    /**
     * @return the public path of the resource
     */
    @Nullable
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof DataInfo)) {
            return false;
        }
        DataInfo other = (DataInfo) that;
        // The arrays are compared by content, not identity. Two null arrays are equal, as are two
        // null names.
        return Arrays.equals(data, other.data) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        // Content-based hashing matches equals. A null array or null name contributes 0.
        return 31 * Arrays.hashCode(data) + Objects.hashCode(name);
    }
}
