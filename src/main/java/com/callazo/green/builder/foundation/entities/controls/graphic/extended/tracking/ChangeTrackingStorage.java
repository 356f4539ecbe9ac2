package com.callazo.green.builder.foundation.entities.controls.graphic.extended.tracking;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.storage.ControlStorageInternal;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.storage.DelegatingStorage;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * ControlStorageInternal implementation for use by ChangeTrackingValueChangeListener.
 * <p>Delegates to another ControlStorageInternal but keeps track of the ids of all the properties
 * that are changed.</p>
 * 
 */
public class ChangeTrackingStorage extends DelegatingStorage<ControlStorageInternal>
{
    /**
     * The caller supplies this set and it is filled in place, so it holds every id written through
     * this storage for its whole lifetime.
     */
    @NotNull
    private Set<String> changedPropertyIds;

    public ChangeTrackingStorage(@NotNull ControlStorageInternal delegate,
                                 @NotNull Set<String> changedPropertyIds)
    {
        super(delegate);
        this.changedPropertyIds = changedPropertyIds;
    }

    @Override
    protected boolean setPropertyForOverride(@NotNull String propertyID, @Nullable String value)
    {
        // An id is recorded only when the delegate reports that the override was set.
        boolean result = super.setPropertyForOverride(propertyID, value);

        if (result)
        {
            changedPropertyIds.add(propertyID);
        }

        return result;
    }

    @Override
    public void setData(@NotNull String propertyID, @NotNull File file) throws IOException
    {
        // Recorded only if the delegate does not throw, so a failed file write leaves the id out
        // of the set.
        super.setData(propertyID, file);
        changedPropertyIds.add(propertyID);
    }

    @Override
    public void setData(@NotNull String propertyID, @NotNull byte[] bytes, @Nullable String name)
    {
        // Recorded after every call, whatever the delegate did with the bytes.
        super.setData(propertyID, bytes, name);
        changedPropertyIds.add(propertyID);
    }

    @NotNull
    public Set<String> getChangedPropertyIds()
    {
        // Read-only view over the live set, so later writes show through it.
        return Collections.unmodifiableSet(changedPropertyIds);
    }

    /**
     * @return Whether this object is equals to the given object. Currently uses
     * EqualsBuilder.reflectionEquals.
     */
    @Override
    public boolean equals(Object that)
    {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    /**
     * @return Returns the hash code for this object. Currently uses
     * HashCodeBuilder.reflectionHashCode.
     */
    @Override
    public int hashCode()
    {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    /**
     * @return A String representation of this object. Currently uses
     * ToStringBuilder.reflectionToString.
     */
    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
