/*
 * Password field that draws a one-pixel red rectangle in place of its normal border while marked
 * invalid; setIsValid repaints only when the flag changes.
 */
package com.callazo.green.builder.userinterface.graphical.editors;

import com.callazo.green.builder.userinterface.custom.ViewBuilderPasswordField;

import java.awt.Color;
import java.awt.Graphics;

public class ValidateablePasswordField extends ViewBuilderPasswordField implements ValidateableField
{
    protected void paintBorder(Graphics g)
    {
        if (getIsValid())
            super.paintBorder(g);
        else
        {
            // The previous color is saved and restored so later painting with the same Graphics is
            // not tinted red.
            Color old = g.getColor();
            g.setColor(Color.RED);
            g.drawRect(0,0,getWidth()-1, getHeight()-1);
            g.setColor(old);
        }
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
            repaint();
        }
    }
    
    private boolean isValid = true;
}
