/*
 * Describes a drop list property editor and builds the live DropListUIElement from that
 * description when asked. The description keeps its settings: the layout info, whether the list is
 * editable, the raw choices, a character validator and a ChoiceContainerFactory. On each call,
 * createUIElement turns the choices into a ChoiceContainer through the factory. It then passes
 * that container, with the other settings and the target control instance, to the element's
 * constructor. Equality, hash code and text form are all worked out by reflection over these five
 * fields.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description;

import com.callazo.green.addonsupport.viewbuilder.control.properties.CharacterValidator;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.BasicUIElementDescriptionInfo;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.DropListUIElement;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.PropertyEditorUIElement;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.choice.Choice;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.choice.ChoiceContainer;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.choice.ChoiceContainerFactory;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

/**
 * Drop list description.
 */
public class DropListUIElementDescription implements PropertyEditorUIElementDescription
{
    @NotNull private final BasicUIElementDescriptionInfo descriptionInfo;
    private final boolean isEditable;
    /**
     * The caller's list is stored as is, without a copy. Any later change to it shows up in
     * elements created afterwards and in equals and hashCode.
     */
    @NotNull private final List<Choice> choices;
    @NotNull private final CharacterValidator characterValidator;
    @NotNull private final ChoiceContainerFactory choiceContainerFactory;

    public DropListUIElementDescription(@NotNull BasicUIElementDescriptionInfo descriptionInfo,
                                        boolean isEditable,
                                        @NotNull List<Choice> choices,
                                        @NotNull CharacterValidator characterValidator,
                                        @NotNull ChoiceContainerFactory choiceContainerFactory)
    {
        this.descriptionInfo = descriptionInfo;
        this.isEditable = isEditable;
        this.choices = choices;
        this.characterValidator = characterValidator;
        this.choiceContainerFactory = choiceContainerFactory;
    }

    /**
     * languageInfo is not used by this implementation. controlInstance is passed on without a null
     * check.
     */
    @Override
    @NotNull
    public PropertyEditorUIElement createUIElement(ControlInstanceInternal controlInstance,
                                                   @NotNull LanguageInfo languageInfo)
    {
        // The container is requested from the factory at creation time rather than kept on the
        // description, so the description itself holds only the raw choice list.
        ChoiceContainer choiceContainer = choiceContainerFactory.create(choices);
        return new DropListUIElement(descriptionInfo, controlInstance, isEditable, choiceContainer, characterValidator);
    }

    @Override
    public boolean equals(Object that)
    {
        // Compares every non-static field reflectively, so the result depends on the equals of the
        // choice list, the validator and the factory. hashCode below uses the same fields, which
        // keeps the two consistent.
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
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
