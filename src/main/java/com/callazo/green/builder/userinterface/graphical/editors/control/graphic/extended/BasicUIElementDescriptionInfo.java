/*
 * Pairs a property ID with the ControlPropertiesDefinition that describes it, and answers
 * description and validator requests by passing the ID to that definition on each call. Equality,
 * hash code and string form are built by reflection over the fields. Two instances are therefore
 * equal when their definitions are equal and their IDs are equal.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended;

import com.callazo.green.addonsupport.viewbuilder.control.properties.Validator;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ControlPropertiesDefinition;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What every property editor element knows about its property: the property's ID and the control
 * definition that describes it (localized description, validator).
 */
public class BasicUIElementDescriptionInfo
{
    @NotNull private final ControlPropertiesDefinition controlPropertiesDefinition;
    @NotNull private final String propertyID;

    public BasicUIElementDescriptionInfo(@NotNull ControlPropertiesDefinition controlPropertiesDefinition,
                                         @NotNull String propertyID)
    {
        this.controlPropertiesDefinition = controlPropertiesDefinition;
        this.propertyID = propertyID;
    }

    @NotNull
    public String getPropertyID()
    {
        return propertyID;
    }

    @NotNull
    public ControlPropertiesDefinition getControlPropertiesDefinition()
    {
        return controlPropertiesDefinition;
    }

    /**
     * The property's description in the editor's language; empty when the definition has none.
     */
    @NotNull
    public String getDescription(@NotNull StandardEditorUtils editorUtils)
    {
        // Looked up from the definition on every call, not cached.
        return controlPropertiesDefinition.getPropertyDescription(propertyID, editorUtils);
    }

    @Nullable
    public Validator getValidator()
    {
        // May be null when the definition has no validator for this property.
        return controlPropertiesDefinition.getValidator(propertyID);
    }

    @Override
    public boolean equals(Object that)
    {
        // Reflection compares every non-static, non-transient field, so any field added to this
        // class also joins equality and, below, hashing.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode()
    {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString()
    {
        // SIMPLE_STYLE prints only the field values, without the class name or field names.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
