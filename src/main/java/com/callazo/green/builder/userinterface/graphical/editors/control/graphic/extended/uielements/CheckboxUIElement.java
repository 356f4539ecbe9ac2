/*
 * Edits a boolean property as an unlabeled checkbox beside its header, storing the value as the
 * text "true" or "false". Each click validates and then saves at once, and a validation error
 * appears as a red line border with the message as tooltip.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.BasicUIElementDescriptionInfo;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.jetbrains.annotations.NotNull;

public class CheckboxUIElement extends SimpleValueAbstractUIElement<JCheckBox> {
    private Border errorBorder;
    private Border normalBorder;

    public CheckboxUIElement(@NotNull BasicUIElementDescriptionInfo descriptionInfo,
                             @NotNull ControlInstanceInternal controlInstance) {
        super(descriptionInfo, controlInstance);
        // Made once here; the normal border can only be captured after the checkbox exists, in
        // createComponent.
        errorBorder = BorderFactory.createLineBorder(Color.RED);
    }

    @Override
    protected JCheckBox createComponent(String currentValue, BuildUIHelper buildUIHelper) {
        // Boolean.parseBoolean gives true only for "true" in any letter case; null or any other
        // text leaves the box unchecked.
        JCheckBox checkbox = new JCheckBox((String) null, Boolean.parseBoolean(currentValue));
        normalBorder = checkbox.getBorder();
        checkbox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Runs on every toggle, so the error display and the stored value both follow each
                // click.
                validateNow();
                saveImmediately();
            }
        });
        return checkbox;
    }

    @Override
    protected void setValue(JCheckBox component, String currentValue) {
        component.setSelected(Boolean.parseBoolean(currentValue));
    }

    @Override
    protected void indicateNoError() {
        component.setBorder(normalBorder);
        // Restores the checkbox's original border but turns off border painting, so no border
        // shows when valid.
        component.setBorderPainted(false);
        component.setToolTipText(null);
    }

    @Override
    protected void indicateError(String errorMessage) {
        component.setBorder(errorBorder);
        component.setBorderPainted(true);
        component.setToolTipText(errorMessage);
    }

    @Override
    protected void buildUIInternal(JPanel parentPanel, JComponent headerLabel) {
        JPanel headerAndComponentPanel = createHeaderAndComponentPanel(headerLabel, component);
        // Trailing glue takes the spare width, keeping the checkbox next to its header instead of
        // spread across the row.
        headerAndComponentPanel.add(Box.createHorizontalGlue());
        parentPanel.add(headerAndComponentPanel);
    }

    @Override
    protected String getValue(JCheckBox component) {
        return Boolean.toString(component.isSelected());
    }

    @Override
    public boolean equals(Object that) {
        // Border fields are left out so equality and hash depend only on the other fields, not on
        // the border objects.
        return EqualsBuilder.reflectionEquals(this, that, new String[]{"errorBorder", "normalBorder"});
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this, new String[]{"errorBorder", "normalBorder"});
    }
}
