/*
 * A radio button labelled with its title; its value is "true" when selected and "false" otherwise.
 */
package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;

import java.awt.Component;

import javax.swing.JRadioButton;

import org.jdom.Element;

/**
 * Dluux radio element: one button of a radio group box, which holds the group's value.
 */
public class DluuxRadio extends DluuxElement
{
    private final JRadioButton radioButton = new JRadioButton();

    public DluuxRadio(Element element, DluuxInteraction interaction)
    {
        super(element, interaction);
        init();
        String title = getTitle(element);
        if (title != null)
        {
            radioButton.setText(title);
        }
    }

    /**
     * Reports only this button's own selection state, not which button of its group is chosen.
     */
    protected String getValue()
    {
        return Boolean.toString(radioButton.isSelected());
    }

    public Component getComponent()
    {
        return radioButton;
    }
}
