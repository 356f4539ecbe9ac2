/*
 * Defines the single operation that every property editor description supports: building a
 * concrete PropertyEditorUIElement bound to one control instance in a given language.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.PropertyEditorUIElement;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import org.jetbrains.annotations.NotNull;

/**
 * Describes a property editor UI element and creates it for a control instance.
 */
public interface PropertyEditorUIElementDescription
{
    @NotNull
    public PropertyEditorUIElement createUIElement(ControlInstanceInternal controlInstance, @NotNull LanguageInfo languageInfo);
}
