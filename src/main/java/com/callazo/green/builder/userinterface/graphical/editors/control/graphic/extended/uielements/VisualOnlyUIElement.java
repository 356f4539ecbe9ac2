/*
 * Base class for elements that only add layout. Every property, lifecycle, visibility and
 * validation callback declared here is empty, so the subclasses shown override only buildUI.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyAssistant;

public abstract class VisualOnlyUIElement implements PropertyEditorUIElement
{
    @Override
    public void registerProperties(StandardPropertyAssistant standardPropertyAssistant)
    {
        // do nothing
    }

    @Override
    public void editorIsAboutToClose()
    {
        // do nothing
    }

    @Override
    public void enable(boolean isEnabled)
    {
        // do nothing
    }

    @Override
    public void show(boolean isShown)
    {
        // do nothing
    }

    @Override
    public void propertyValueHasChanged()
    {
        // do nothing
    }

    /**
     * There is no edited value, so there is never anything to validate.
     */
    @Override
    public void validateNow()
    {
        // do nothing
    }
}
