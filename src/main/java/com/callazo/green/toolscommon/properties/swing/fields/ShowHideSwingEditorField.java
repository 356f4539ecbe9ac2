/*
 * Puts another Swing editor field's component in the centre of a BorderLayout panel, and hides or
 * shows the field by toggling that panel. The editor field methods pass straight through to the
 * wrapped field, while getComponent returns the panel, so callers lay out the wrapper and not the
 * inner component.
 */
package com.callazo.green.toolscommon.properties.swing.fields;

import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Wraps a Swing editor field in a panel that can be hidden and shown again without removing it
 * from its layout.
 */
public class ShowHideSwingEditorField<F extends EditorField> implements SwingEditorField<F>
{
    private final SwingEditorField<F> swingEditorField;
    private final JPanel panel = new JPanel(new BorderLayout());

    public ShowHideSwingEditorField(SwingEditorField<F> swingEditorField)
    {
        this.swingEditorField = swingEditorField;
        // The wrapped component is added once here and never removed, so hiding the panel hides it
        // and showing the panel brings it back in the same place.
        panel.add(swingEditorField.getComponent(), BorderLayout.CENTER);
    }

    public SwingEditorField<F> getSwingEditorField()
    {
        return swingEditorField;
    }

    public void setVisible(boolean visible)
    {
        panel.setVisible(visible);
    }

    public boolean isVisible()
    {
        return panel.isVisible();
    }

    public JComponent getComponent()
    {
        return panel;
    }

    public F getEditorField()
    {
        return swingEditorField.getEditorField();
    }

    public void updateState()
    {
        swingEditorField.updateState();
    }

    public void requestFocus()
    {
        swingEditorField.requestFocus();
    }

    public void setFont(Font font)
    {
        swingEditorField.setFont(font);
    }

    public void cleanup()
    {
        swingEditorField.cleanup();
    }
}
