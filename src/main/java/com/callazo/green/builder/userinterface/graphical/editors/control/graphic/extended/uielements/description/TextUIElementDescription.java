/*
 * Carries what a text field for one property needs: the shared description info, whether the
 * property is a microblock one, and a character validator. All three are handed unchanged to each
 * new text element.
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
import com.callazo.green.addonsupport.viewbuilder.control.properties.CharacterValidator;
import org.jetbrains.annotations.NotNull;

/**
 * Describes a text field editing one property; microblock properties are edited as paths.
 */
public class TextUIElementDescription implements PropertyEditorUIElementDescription
{
    @NotNull private final BasicUIElementDescriptionInfo descriptionInfo;
    /**
     * Passed straight to the element; the description does nothing else with it apart from
     * equality and text.
     */
    private final boolean isMicroblockProperty;
    /**
     * Part of equality: two descriptions whose other fields are equal still differ if their
     * validators are not equal under the validator's own equals.
     */
    @NotNull private final CharacterValidator characterValidator;

    public TextUIElementDescription(@NotNull BasicUIElementDescriptionInfo descriptionInfo,
                                    boolean isMicroblockProperty,
                                    @NotNull CharacterValidator characterValidator)
    {
        this.descriptionInfo = descriptionInfo;
        this.isMicroblockProperty = isMicroblockProperty;
        this.characterValidator = characterValidator;
    }

    @Override
    @NotNull
    public PropertyEditorUIElement createUIElement(ControlInstanceInternal controlInstance,
                                                   @NotNull LanguageInfo languageInfo)
    {
        // The language is unused; the control instance goes to the element along with the three
        // fields, in the order the element's constructor takes them.
        return new TextUIElement(descriptionInfo, controlInstance, isMicroblockProperty, characterValidator);
    }

    @Override
    public boolean equals(Object that)
    {
        // Compares all three fields: the flag by value and the two objects by their equals.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode()
    {
        // Built from the same three fields as equals.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString()
    {
        // For example, info I, a property that is not a microblock one and validator V print as
        // the text of I, then false, then the text of V, joined by commas.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
