/*
 * Keeps one StandardPropertyAssistant and, on each create call, passes it with the element list,
 * editor utilities and language to a new UIElementDescriptionBasedControlEditorHelperFactory.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyAssistant;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.PropertyEditorUIElement;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the property assistant of one control editor and makes the helper factories that build
 * its elements; every element they make is added to the list given.
 */
public class UIElementDescriptionBasedControlEditorHelperFactoryFactory
{
    /**
     * Shared by every helper factory this object makes.
     */
    @NotNull private final StandardPropertyAssistant standardPropertyAssistant;

    public UIElementDescriptionBasedControlEditorHelperFactoryFactory(@NotNull StandardPropertyAssistant standardPropertyAssistant)
    {
        this.standardPropertyAssistant = standardPropertyAssistant;
    }

    /**
     * Each call makes a separate helper factory; factories made with the same list all add their
     * elements to that one list.
     */
    public UIElementDescriptionBasedControlEditorHelperFactory create(@NotNull List<PropertyEditorUIElement> allCreatedElements,
                                                                      @NotNull StandardEditorUtils editorUtils,
                                                                      @NotNull LanguageInfo languageInfo)
    {
        return new UIElementDescriptionBasedControlEditorHelperFactory(standardPropertyAssistant, allCreatedElements, editorUtils, languageInfo);
    }
}
