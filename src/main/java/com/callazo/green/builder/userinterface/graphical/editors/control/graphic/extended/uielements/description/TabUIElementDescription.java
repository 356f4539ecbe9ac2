/*
 * Holds a tab's title, given as literal text or a resource key, and the descriptions of the
 * elements on that tab. Each element it makes gets the title and its own copy of that list.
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
 * Describes one tab of a tab pane and the elements on it.
 */
public class TabUIElementDescription implements PropertyEditorUIElementDescription
{
    @NotNull private final String titleOrResourceKey;
    /**
     * The wildcard lets callers pass a list of any description subtype, such as a list of text
     * descriptions only.
     */
    @NotNull private final List<? extends PropertyEditorUIElementDescription> subDescriptions;

    public TabUIElementDescription(@NotNull String titleOrResourceKey,
                                   @NotNull List<? extends PropertyEditorUIElementDescription> subDescriptions)
    {
        this.titleOrResourceKey = titleOrResourceKey;
        this.subDescriptions = subDescriptions;
    }

    @NotNull
    public String getTitleOrResourceKey()
    {
        return titleOrResourceKey;
    }

    @NotNull
    public List<? extends PropertyEditorUIElementDescription> getSubDescriptions()
    {
        return subDescriptions;
    }

    @Override
    @NotNull
    public PropertyEditorUIElement createUIElement(ControlInstanceInternal controlInstance,
                                                   @NotNull LanguageInfo languageInfo)
    {
        // The copy turns the wildcard list into a list of the base type the element takes, and it
        // keeps later changes to either list apart. The control instance and language are not
        // used.
        return new TabUIElement(titleOrResourceKey, new ArrayList<PropertyEditorUIElementDescription>(subDescriptions));
    }

    @Override
    public boolean equals(Object that)
    {
        // Equal when the titles match and the sub-lists hold equal elements in the same order.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode()
    {
        // Uses the title and the list, the same fields as equals.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString()
    {
        // For example, a tab titled General with no elements prints as General,[] because the
        // simple style joins the bare values with commas.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
