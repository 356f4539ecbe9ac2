/*
 * Edits a color property shown as a swatch, a button opening the standard color chooser, and a red
 * error label in one row. The swatch holds the current color: reading the value converts it to a
 * hex string, setting the value converts a hex string back into it. Picking a color writes the
 * property straight to control storage and then revalidates.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.BasicUIElementDescriptionInfo;
import com.callazo.green.common.ui.ColorBlock;
import com.callazo.logicbuilder.foundation.Utility;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

public class ColorUIElement extends SimpleValueAbstractUIElement {
    private ColorBlock colorBlock;
    private JLabel errorLabel;

    public ColorUIElement(@NotNull BasicUIElementDescriptionInfo descriptionInfo, @NotNull ControlInstanceInternal controlInstance) {
        super(descriptionInfo, controlInstance);
    }

    @Override
    protected String getValue(JComponent unusedComponent) {
        return Utility.convertColorToHex(colorBlock.getColor());
    }

    @Override
    protected void setValue(JComponent component, String currentValue) {
        colorBlock.setColor(Utility.convertHexToColor(currentValue));
    }

    @Override
    protected JComponent createComponent(String currentValue, BuildUIHelper buildUIHelper) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        // Unparseable text falls back to black here, so building the row does not fail on a bad
        // stored value.
        Color color = getColorFor(currentValue);
        errorLabel = new JLabel();
        colorBlock = new ColorBlock(color, new Dimension(40, 20));
        JButton selectColorButton =
                new JButton(new AbstractAction("Select...") {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        selectColor();
                    }
                });
        panel.add(colorBlock);
        // Fixed gaps of 5 pixels separate swatch, button and error label; the glue at the end
        // keeps them packed to the left.
        panel.add(Box.createRigidArea(new Dimension(5, 5)));
        panel.add(selectColorButton);
        panel.add(Box.createRigidArea(new Dimension(5, 5)));
        panel.add(errorLabel);
        panel.add(Box.createHorizontalGlue());
        errorLabel.setVisible(false);
        errorLabel.setForeground(Color.RED);
        return panel;
    }


    private Color getColorFor(String currentValue) {
        Color color = Color.black;
        try {
            color = Utility.convertHexToColor(currentValue);
        } catch (NumberFormatException e) {
        }
        return color;
    }

    private void selectColor() {
        Color color = JColorChooser.showDialog(SwingUtilities.getWindowAncestor(colorBlock), "Select Color", colorBlock.getColor());
        // Null means the dialog was cancelled; the swatch and stored value are then left as they
        // were.
        if (color != null) {
            colorBlock.setColor(color);
            String textColor = Utility.convertColorToHex(color);
            // Written straight to control storage as hex text, the same form getValue produces
            // from the swatch.
            controlStorage.setProperty(propertyID, textColor);
            validateNow();
        }
    }

    @Override
    protected void indicateNoError() {
        errorLabel.setVisible(false);
        errorLabel.setText(null);
        errorLabel.setToolTipText(null);
    }

    @Override
    protected void indicateError(String errorMessage) {
        errorLabel.setVisible(true);
        errorLabel.setText(errorMessage);
        errorLabel.setToolTipText(errorMessage);
    }
}
