/*
 * Holds the shared description info of one colour chooser and makes a new colour element from it
 * for each control instance. Equality, hashing and text come from that one field by reflection.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.BasicUIElementDescriptionInfo;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.*;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

/**
 * Describes a colour chooser editing one property.
 */
public class ColorUIElementDescription implements PropertyEditorUIElementDescription
{
    /**
     * The only field, so it alone decides equality, hash code and text.
     */
    @NotNull private final BasicUIElementDescriptionInfo descriptionInfo;

    public ColorUIElementDescription(@NotNull BasicUIElementDescriptionInfo descriptionInfo)
    {
        this.descriptionInfo = descriptionInfo;
    }

    @Override
    @NotNull
    public PropertyEditorUIElement createUIElement(ControlInstanceInternal controlInstance,
                                                   @NotNull LanguageInfo languageInfo)
    {
        // The language is ignored; every call builds a new element, and all of them share this
        // info object.
        return new ColorUIElement(descriptionInfo, controlInstance);
    }

    @Override
    public boolean equals(Object that)
    {
        // Equal exactly when the other object is a compatible description whose info object is
        // equal; null gives false.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, which keeps hashing consistent with it.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString()
    {
        // Prints only the info object's own text.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
