/*
 * Shows a checkbox whose value is the text "true" or "false". The value is loaded at finishInit
 * and written back to the properties by extractProperty. The client property under
 * INITIAL_VALUE_KEY keeps the last loaded or clicked value, so each click can report the change
 * from the state before it.
 */
package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;

import javax.swing.JCheckBox;

import org.jdom.Element;

/**
 * Dluux checkbox element; its value is "true" or "false".
 */
public class DluuxCheckBox extends DluuxElement
{
    private final JCheckBox checkBox = new JCheckBox();

    public DluuxCheckBox(Element element, DluuxInteraction interaction)
    {
        super(element, interaction);
        init();
        String title = getTitle(element);
        if (title != null)
        {
            checkBox.setText(title);
        }
        checkBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                // The old value is read before it is replaced, so the next click's old value is
                // this click's new one; e.g. after loading "true", a click reports "true" to
                // "false".
                String newValue = getValue();
                String oldValue = (String) checkBox.getClientProperty(INITIAL_VALUE_KEY);
                checkBox.putClientProperty(INITIAL_VALUE_KEY, newValue);
                validate();
                firePropertyChangeEvent(new PropertyChangeEvent(DluuxCheckBox.this, getId(), oldValue, newValue));
            }
        });
    }

    public void finishInit()
    {
        // The element's own value is applied first, and a non-null properties value then overrides
        // it.
        setValue(element);
        setValue(getPropertiesElement());
    }

    protected void setValue(Element valueElement)
    {
        if (valueElement != null)
        {
            String value = getValue2(valueElement);
            if (value != null)
            {
                loadValue(value);
            }
        }
    }

    public void loadValue(String value)
    {
        checkBox.setSelected(Boolean.parseBoolean(value));
        checkBox.putClientProperty(INITIAL_VALUE_KEY, getValue());
    }

    public void extractProperty()
    {
        setPropertiesValue(getValue());
    }

    protected String getValue()
    {
        return Boolean.toString(checkBox.isSelected());
    }

    public Component getComponent()
    {
        return checkBox;
    }
}
