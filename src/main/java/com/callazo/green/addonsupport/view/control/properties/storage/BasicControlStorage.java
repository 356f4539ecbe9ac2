/*
 * Holds a control's settings in two parts: named typed properties in a ControlProperties object,
 * and binary resources in a BasicCustomData of type C. Every accessor forwards to one of those two
 * parts, and visitProperties walks both in turn. Equality, hashing and the text form are all
 * computed by reflection over the two fields.
 */
package com.callazo.green.addonsupport.view.control.properties.storage;

import com.callazo.green.addonsupport.view.control.properties.ControlProperties;
import com.callazo.green.addonsupport.view.control.properties.ControlStorage;
import com.callazo.green.addonsupport.view.control.properties.PropertyVisitor;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BasicControlStorage<C extends BasicCustomData> implements ControlStorage {
    protected ControlProperties properties;
    protected C customData;

    public BasicControlStorage(ControlProperties properties, C customData) {
        this.properties = properties;
        this.customData = customData;
    }

    @Override
    public boolean setProperty(@NotNull String id, @Nullable String value) {
        // Returns whatever ControlProperties reports for the update; the int, boolean and float
        // overloads below forward in the same way.
        return properties.setProperty(id, value);
    }

    public boolean setProperty(@NotNull String id, int value) {
        return properties.setProperty(id, value);
    }

    public boolean setProperty(@NotNull String id, boolean value) {
        return properties.setProperty(id, value);
    }

    public boolean setProperty(@NotNull String id, float value) {
        return properties.setProperty(id, value);
    }

    public void removeProperty(@NotNull String id){
        properties.removeProperty(id);
    }

    public @Nullable String getProperty(@NotNull String id) {
        return properties.getProperty(id);
    }

    public @Nullable Integer getInt(@NotNull String id) {
        return properties.getInt(id);
    }

    public @Nullable Boolean getBoolean(@NotNull String id) {
        return properties.getBoolean(id);
    }

    public @Nullable Float getFloat(@NotNull String id) {
        return properties.getFloat(id);
    }

    @Override
    public void setData(@NotNull String id, @NotNull byte[] data, @Nullable String name) {
        customData.setData(id, data, name);
    }

    /**
     * The bytes are read from the file by BasicCustomData, which also derives the stored name from
     * the file. I/O failures propagate to the caller.
     */
    public void setData(@NotNull String id, @NotNull File dataFile) throws IOException {
        customData.setData(id, dataFile);
    }

    @Override
    public void removeData(@NotNull String id) {
        customData.removeData(id);
    }

    /**
     * Returns null when no resource is stored under the id, otherwise the bytes held in its
     * DataInfo.
     */
    public @Nullable byte[] getData(@NotNull String id) {
        DataInfo dataInfo = customData.getData(id);
        if (dataInfo == null)
            return null;
        else
            return dataInfo.getData();
    }

    /**
     * Same lookup as getData, but it yields the stored name, which BasicCustomData sets to a
     * public path.
     */
    public @Nullable String getDataName(@NotNull String id) {
        DataInfo dataInfo = customData.getData(id);
        if (dataInfo == null)
            return null;
        else
            return dataInfo.getName();
    }

    /**
     * Plain properties are visited first. Resources follow, and the visitor sees them between its
     * begin and end resource callbacks.
     */
    public void visitProperties(@NotNull PropertyVisitor visitor) {
        properties.visitProperties(visitor);
        customData.visitProperties(visitor);
    }

    @Override
    public boolean equals(final Object that) {
        // Compares the properties and customData fields reflectively, so two storages are equal
        // only when both parts are equal by their own equals. hashCode below uses the same fields,
        // which keeps the two consistent.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        // The multi-line style prints each of the two fields on its own line.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
