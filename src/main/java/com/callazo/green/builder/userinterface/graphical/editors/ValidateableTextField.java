/*
 * Adds a valid flag to the text field; while it is false, paintBorder draws a plain one-pixel red
 * rectangle in place of the normal border.
 */
package com.callazo.green.builder.userinterface.graphical.editors;

import com.callazo.green.builder.userinterface.custom.ViewBuilderTextField;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.text.Document;

/**
 * A text field a validator can mark invalid; an invalid field is drawn with a red border.
 */
public class ValidateableTextField extends ViewBuilderTextField implements ValidateableField
{
    private boolean isValid = true;

    public ValidateableTextField()
    {
    }

    public ValidateableTextField(String text)
    {
        super(text);
    }

    public ValidateableTextField(int columns)
    {
        super(columns);
    }

    public ValidateableTextField(String text, int columns)
    {
        super(text, columns);
    }

    public ValidateableTextField(Document document, String text, int columns)
    {
        super(document, text, columns);
    }

    protected void paintBorder(Graphics g)
    {
        if (getIsValid())
            super.paintBorder(g);
        else
        {
            Color old = g.getColor();
            g.setColor(Color.RED);
            // Width and height less one keep the right and bottom edges inside the component.
            g.drawRect(0,0,getWidth()-1, getHeight()-1);
            // Restores the colour so later painting with this Graphics is not red.
            g.setColor(old);
        }
    }

    public boolean getIsValid()
    {
        return isValid;
    }

    public void setIsValid(boolean isValid)
    {
        // Only a real change invalidates and repaints, so repeated calls with the same value do no
        // work.
        if (isValid != this.isValid)
        {
            this.isValid = isValid;

            this.invalidate();
            repaint();
        }
    }
}
