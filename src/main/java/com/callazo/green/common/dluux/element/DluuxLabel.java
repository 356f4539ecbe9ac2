/*
 * Shows a text chosen when the element is built: its title if it has one, else getValue2 of the
 * element. loadValue replaces that text directly.
 */
package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;

import java.awt.Component;

import javax.swing.JLabel;

import org.jdom.Element;

/**
 * Dluux label element: a text (title, or the looked-up resource key, or the value).
 */
public class DluuxLabel extends DluuxElement
{
    private final JLabel label = new JLabel();

    public DluuxLabel(Element element, DluuxInteraction interaction)
    {
        super(element, interaction);
        init();
        // This is done in the constructor rather than in finishInit, so the text comes from the
        // document element alone.
        setValue(element);
    }

    protected void setValue(Element valueElement)
    {
        if (valueElement == null)
        {
            return;
        }
        String text = getTitle(valueElement);
        if (text == null)
        {
            text = getValue2(valueElement);
        }
        // With neither a title nor a value, the label's text stays as it was.
        if (text != null)
        {
            label.setText(text);
        }
    }

    public void loadValue(String value)
    {
        label.setText(value);
    }

    protected String getValue()
    {
        return label.getText();
    }

    public Component getComponent()
    {
        return label;
    }
}
