package com.callazo.green.addonsupport.view.control.properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Read-only access to a control's stored properties and data resources. Every getter returns null
 * when nothing is stored under the name, so callers must handle a missing entry.
 */
public interface ImmutableControlStorage {
    /**
     * Gets value of a persistent property as a String.
     * @param name name of the property to get; may not be null
     * @return value of the requested property or null if not present.
     */
    @Nullable
    String getProperty(@NotNull String name);

    /**
     * Gets value of a persistent property as an Integer.
     * @param name name of the property to get; may not be null
     * @return value of the requested property or null if not present.
     */
    @Nullable
    Integer getInt(@NotNull String name);

    /**
     * Gets value of a persistent property as a Boolean.
     * @param name name of the property to get; may not be null
     * @return value of the requested property or null if not present.
     */
    @Nullable
    Boolean getBoolean(@NotNull String name);

    /**
     * Gets value of a persistent property as a Float.
     * @param name name of the property to get; may not be null
     * @return value of the requested property or null if not present.
     */
    @Nullable
    Float getFloat(@NotNull String name);

    /**
     * Gets the contents of a data resource associated with a specific key. Any non-null value returned
     * should be treated as read-only.
     * @param  name  the name associated with this data item
     * @return the data associated with the specified name; null if not present.
     */
    @Nullable
    byte[] getData(@NotNull String name);

    /**
     * Gets the MIME type stored with the resource data associated with a specific name
     * @param  name  the name associated with this data item
     * @return the MIME type associated with the data or {@code null} if not present
     */
    @Nullable
    String getDataName(@NotNull String name);

    /**
     * Visits all of the properties associated with this control.
     * @param visitor the visitor that will receive all the properties and data records
     */
    void visitProperties(@NotNull PropertyVisitor visitor);
}
