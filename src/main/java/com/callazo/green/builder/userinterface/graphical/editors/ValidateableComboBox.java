/*
 * Combo box that shows invalidity with a red line border; setIsValid acts only when the flag
 * really changes, swapping between that border and the one captured when the box was built.
 */
package com.callazo.green.builder.userinterface.graphical.editors;

import com.callazo.green.builder.userinterface.custom.ViewBuilderComboBox;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public class ValidateableComboBox<T> extends ViewBuilderComboBox<T>
{
    public ValidateableComboBox()
    {
        super();
    }

    public ValidateableComboBox(T[] items)
    {
        super(items); 
    }

    public boolean getIsValid()
    {
        return isValid;
    }

    public void setIsValid(boolean isValid)
    {
        if (isValid != this.isValid)
        {
            this.isValid = isValid;

            this.invalidate();
            updateBorder();
        }
    }

    private void updateBorder()
    {
        if (getIsValid())
            setBorder(normalBorder);
        else
            setBorder(errorBorder);
    }

    private boolean isValid = true;

    private Border errorBorder = BorderFactory.createLineBorder(Color.RED);
    /**
     * Captured while the fields initialize, after the superclass constructor has run, so it holds
     * the border installed by then; updateBorder puts it back when the box becomes valid.
     */
    private final Border normalBorder = getBorder();
}
