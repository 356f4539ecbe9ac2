/*
 * Wraps another internal control storage and forwards every read, removal, data and visiting call
 * to it unchanged. All property writes, including the int, boolean and float overloads, go through
 * one protected hook. A subclass can therefore intercept or alter every write by overriding that
 * single method, while reads still come from the delegate. Equality, hash code and string form are
 * built by reflection over the fields, so wrappers compare through their delegate.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.storage;

import com.callazo.green.addonsupport.view.control.properties.PropertyVisitor;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ControlPropertiesDefinition;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DelegatingStorage<S extends ControlStorageInternal> implements ControlStorageInternal {
    /**
     * Protected so subclasses can reach the wrapped storage directly; it is the only field
     * declared here, so it drives equals, hashCode and toString.
     */
    protected S delegate;

    public DelegatingStorage(S delegate) {
        this.delegate = delegate;
    }

    // can be overridden
    protected boolean setPropertyForOverride(@NotNull String propertyID, @Nullable String value) {
        // By default this passes the string straight to the delegate and returns its result; every
        // setProperty overload below ends here, so one override covers them all.
        return delegate.setProperty(propertyID, value);
    }

    @Override
    public ControlPropertiesDefinition getDefinition() {
        return delegate.getDefinition();
    }

    @Override
    public boolean setProperty(@NotNull String propertyID, @Nullable String value) {
        return setPropertyForOverride(propertyID, value);
    }

    /**
     * Integer.toString turns the number into decimal text, so 42 is written as "42" and the write
     * reaches the delegate as a string.
     */
    public boolean setProperty(@NotNull String propertyID, int value) {
        return setPropertyForOverride(propertyID, Integer.toString(value));
    }

    /**
     * Boolean.toString yields exactly "true" or "false".
     */
    public boolean setProperty(@NotNull String propertyID, boolean value) {
        return setPropertyForOverride(propertyID, Boolean.toString(value));
    }

    /**
     * Float.toString gives text such as "1.5", and very large or small magnitudes come out in
     * exponent form, for example "1.0E10".
     */
    public boolean setProperty(@NotNull String propertyID, float value) {
        return setPropertyForOverride(propertyID, Float.toString(value));
    }

    @Override
    public void removeProperty(@NotNull String propertyID) {
        delegate.removeProperty(propertyID);
    }

    @Override
    public String getProperty(@NotNull String propertyID) {
        return delegate.getProperty(propertyID);
    }

    @Override
    @Nullable
    public Integer getInt(@NotNull String propertyID) {
        return delegate.getInt(propertyID);
    }

    @Override
    @Nullable
    public Boolean getBoolean(@NotNull String propertyID) {
        return delegate.getBoolean(propertyID);
    }

    @Override
    @Nullable
    public Float getFloat(@NotNull String propertyID) {
        return delegate.getFloat(propertyID);
    }

    /**
     * Binary data has its own removal path, separate from removeProperty, and both go to the
     * delegate.
     */
    @Override
    public void removeData(@NotNull String propertyID) {
        delegate.removeData(propertyID);
    }

    @Override
    public byte[] getData(@NotNull String propertyID) {
        return delegate.getData(propertyID);
    }

    @Override
    public void setData(@NotNull String propertyID, @NotNull File file) throws IOException {
        delegate.setData(propertyID, file);
    }

    @Override
    public void setData(@NotNull String propertyID, @NotNull byte[] bytes, @Nullable String name) {
        delegate.setData(propertyID, bytes, name);
    }

    @Nullable
    @Override
    public String getDataName(@NotNull String propertyID) {
        return delegate.getDataName(propertyID);
    }

    @Override
    public void visitProperties(@NotNull PropertyVisitor propertyVisitor) {
        delegate.visitProperties(propertyVisitor);
    }

    @Override
    public boolean equals(Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        // SIMPLE_STYLE prints the field values without names, giving a compact one-line form of
        // the delegate.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
