package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.jdom.Element;

/**
 * Dluux box element: a panel laying its children out in a row (orient="horizontal") or a column
 * (the default), with a titled border when it has a title.
 */
public class DluuxBox extends DluuxContainer
{
    private JPanel panel;

    public DluuxBox(Element element, DluuxInteraction interaction)
    {
        super(element, interaction);
        // Subclasses with their own component call init themselves, once that component exists.
        if (getClass() == DluuxBox.class)
        {
            init();
        }
    }

    protected void init()
    {
        super.init();
        Component component = getComponent();
        // Layout and border are applied only when the component is a JPanel.
        if (component instanceof JPanel)
        {
            JPanel box = (JPanel) component;
            // Any orient other than exactly "horizontal", or none, lays out a column.
            int axis = "horizontal".equals(element.getAttributeValue("orient")) ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS;
            box.setLayout(new BoxLayout(box, axis));
            String title = getTitle(element);
            if (title != null)
            {
                box.setBorder(BorderFactory.createTitledBorder(title));
            }
        }
    }

    public Component getComponent()
    {
        if (panel == null)
        {
            // Created on first use; later calls return the same panel.
            panel = new JPanel();
        }
        return panel;
    }
}
