package com.callazo.green.addonsupport.view.control.properties;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writable view of the same storage read through ImmutableControlStorage. Properties and data
 * resources are kept apart: setProperty values are read back through the getters, and setData
 * bytes through getData.
 */
public interface ControlStorage extends ImmutableControlStorage {
    /**
     * A null value is accepted here; the getters report null when a property is not present.
     */
    boolean setProperty(@NotNull String name, @Nullable String value);
    boolean setProperty(@NotNull String name, int value);
    boolean setProperty(@NotNull String name, boolean value);
    boolean setProperty(@NotNull String name, float value);
    void removeProperty(@NotNull String name);

    /**
     * Adds a data resource associated with a specific key.
     *
     * @param  name  the name associated with this data item; may not be null
     * @param  data  the data to be stored; may not be null
     * @param  type  the MIME type of the data or null if not known or applicable
     */
    void setData(@NotNull String name, @NotNull byte[] data, @Nullable String type);

    /**
     * A convenience method to save the contents of a file as a resource
     * See {@link #setData setData(String, byte[], String)}
     *
     * @param name  the name to be assigned to the resource
     * @param file  the file containing the bytes to save; may not be null
     * @throws IOException  if the file cannot be read
     */
    void setData(@NotNull String name, @NotNull File file) throws IOException;

    /**
     * Removes only a data resource stored under this name; a property with the same name is
     * removed through removeProperty.
     */
    void removeData(@NotNull String name);
}
