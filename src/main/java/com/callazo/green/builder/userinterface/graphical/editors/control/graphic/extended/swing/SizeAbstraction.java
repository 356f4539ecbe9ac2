/*
 * Exposes BasicEditorAbstract's static standard height and its label and field sizing helpers as
 * instance methods, so callers can hold and pass an object instead of calling static members.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.swing;

import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;

public class SizeAbstraction {
    public int getStandardComponentHeight() {
        return BasicEditorAbstract.STANDARD_COMPONENT_HEIGHT;
    }

    public void sizeLabel(@NotNull JLabel label) {
        BasicEditorAbstract.sizeLabel(label);
    }

    public void sizeField(@NotNull JComponent field) {
        BasicEditorAbstract.sizeField(field);
    }
}
