/*
 * Adds a fixed vertical gap, height pixels tall, to the parent panel. It adds no component that
 * edits a property.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;

import javax.swing.Box;

public class VerticalSpaceUIElement extends VisualOnlyUIElement
{
    private int height;

    public VerticalSpaceUIElement(int height)
    {
        this.height = height;
    }

    @Override
    public void buildUI(ControlInstanceInternal controlInstance, BuildUIHelper buildUIHelper, BuildUIState buildUIState)
    {
        // The strut is a rigid spacer, so the gap stays at this height when the panel is resized.
        buildUIState.getParentPanel().add(Box.createVerticalStrut(height));
    }
}
