package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;

import javax.swing.JButton;

import org.jdom.Element;

/**
 * Dluux button element. A press is reported to the property change listeners as a change of the
 * button's id, from null to the button's command (its value attribute, else its id).
 */
public class DluuxButton extends DluuxElement
{
    private final JButton button = new JButton();

    public DluuxButton(Element element, DluuxInteraction interaction)
    {
        super(element, interaction);
        init();
        String title = getTitle(element);
        if (title != null)
        {
            button.setText(title);
        }
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                // The old value is null, so each press counts as a change even though the command
                // is the same every time.
                firePropertyChangeEvent(new PropertyChangeEvent(DluuxButton.this, getId(), null, getValue()));
            }
        });
    }

    protected String getValue()
    {
        String value = element.getAttributeValue("value");
        // A button without a value attribute sends its id as the command.
        return value != null ? value : getId();
    }

    public Component getComponent()
    {
        return button;
    }
}
