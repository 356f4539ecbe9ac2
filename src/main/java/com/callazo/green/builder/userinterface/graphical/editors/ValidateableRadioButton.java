/*
 * Radio button that shows invalidity by turning its text red; setIsValid updates the foreground
 * only when the flag changes, and restores the look-and-feel radio button color once valid.
 */
package com.callazo.green.builder.userinterface.graphical.editors;

import java.awt.Color;

import javax.swing.Action;
import javax.swing.JRadioButton;
import javax.swing.UIManager;

public class ValidateableRadioButton extends JRadioButton
{
    public ValidateableRadioButton(Action a)
    {
        super(a);
    }

    public ValidateableRadioButton()
    {
        super();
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
            updateError();
        }
    }

    private void updateError()
    {
        if (getIsValid())
            setForeground(NORMAL_COLOR);
        else
            setForeground(ERROR_COLOR);
    }

    private boolean isValid = true;
    private static final Color ERROR_COLOR = Color.RED;
    /**
     * Read once when the class loads, so a later look-and-feel change is not picked up here.
     */
    private static final Color NORMAL_COLOR = UIManager.getColor("RadioButton.foreground");
}
