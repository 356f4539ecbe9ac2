/*
 * Carries a string value through the document in an invisible label. The value is loaded at
 * finishInit from the element, then from the properties element, which overrides it when non-null,
 * and is written back by extractProperty.
 */
package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;

import java.awt.Component;

import javax.swing.JLabel;

import org.jdom.Element;

/**
 * Dluux value-string element: a value carried by the document without being shown.
 */
public class DluuxValueString extends DluuxElement
{
    private final JLabel hidden = new JLabel();
    private String value;

    public DluuxValueString(Element element, DluuxInteraction interaction)
    {
        super(element, interaction);
        // The label only stands in as this element's component; being hidden, it is never shown.
        hidden.setVisible(false);
        init();
    }

    public void finishInit()
    {
        setValue(element);
        setValue(getPropertiesElement());
    }

    protected void setValue(Element valueElement)
    {
        if (valueElement != null)
        {
            String elementValue = getValue2(valueElement);
            if (elementValue != null)
            {
                value = elementValue;
            }
        }
    }

    public void loadValue(String value)
    {
        this.value = value;
    }

    public void extractProperty()
    {
        setPropertiesValue(getValue());
    }

    protected String getValue()
    {
        // A missing value, whether none came from the document or loadValue was given null, reads
        // and is stored as "" rather than null.
        return value == null ? "" : value;
    }

    public Component getComponent()
    {
        return hidden;
    }
}
