/*
 * Describes a radio button group property editor and builds a RadioButtonUIElement from that
 * description. It keeps the layout info, a flag for placing each button on its own line, the raw
 * choices and a ChoiceContainerFactory. createUIElement converts the choices into a
 * ChoiceContainer through the factory and then hands that container, the flag and the target
 * control instance to the element's constructor. Equality, hash code and text form are computed by
 * reflection over all four fields.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.BasicUIElementDescriptionInfo;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.PropertyEditorUIElement;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.RadioButtonUIElement;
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
 * Radio button description.
 */
public class RadioButtonUIElementDescription implements PropertyEditorUIElementDescription
{
    @NotNull private final BasicUIElementDescriptionInfo descriptionInfo;
    /**
     * Read only once, inside createUIElement, where it is passed straight to the element's
     * constructor. The constructor is the only place that sets it.
     */
    private boolean eachOnSeparateLine;
    @NotNull private final List<Choice> choices;
    @NotNull private final ChoiceContainerFactory choiceContainerFactory;

    public RadioButtonUIElementDescription(@NotNull BasicUIElementDescriptionInfo descriptionInfo,
                                           boolean eachOnSeparateLine,
                                           @NotNull List<Choice> choices,
                                           @NotNull ChoiceContainerFactory choiceContainerFactory)
    {
        this.descriptionInfo = descriptionInfo;
        this.eachOnSeparateLine = eachOnSeparateLine;
        this.choices = choices;
        this.choiceContainerFactory = choiceContainerFactory;
    }

    @Override
    @NotNull
    public PropertyEditorUIElement createUIElement(ControlInstanceInternal controlInstance,
                                                   @NotNull LanguageInfo languageInfo)
    {
        // The container comes from the factory on each call. Only the plain list is kept here, and
        // it is stored by reference, so later changes made by the caller reach new elements.
        ChoiceContainer choiceContainer = choiceContainerFactory.create(choices);
        return new RadioButtonUIElement(descriptionInfo, controlInstance, eachOnSeparateLine, choiceContainer);
    }

    @Override
    public boolean equals(Object that)
    {
        // Reflective comparison over the descriptionInfo, the flag, the choice list and the
        // factory. Two descriptions are equal only when all four match under their own equals.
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
