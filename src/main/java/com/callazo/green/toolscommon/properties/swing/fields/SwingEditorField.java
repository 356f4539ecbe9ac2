package com.callazo.green.toolscommon.properties.swing.fields;

import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

import java.awt.Font;

import javax.swing.JComponent;

/**
 * The Swing UI of an editor field.
 *
 * @param <F> type of the field shown
 */
public interface SwingEditorField<F extends EditorField> extends EditorField.EditorFieldUI
{
    /**
     * The component to place in a layout.
     */
    JComponent getComponent();

    /**
     * The field shown, or null before one is attached.
     */
    F getEditorField();

    void requestFocus();

    void setFont(Font font);

    /**
     * Detaches the UI from its field.
     */
    void cleanup();
}
