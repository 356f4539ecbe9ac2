package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JButton;

import org.jdom.Element;

/**
 *
 * Wraps a JButton to provide the spinner functionality
 *
 */
public class DluuxSpinner extends DluuxElement {
    private JButton component = new JButton();

    /**
     * Standard DluuxElement constructor
     *
     * @param element the jdom element that the dluux element is to be constructed around
     * @param interaction the dluux interaction that this dluux element is associated with
     */
    public DluuxSpinner(Element element, DluuxInteraction interaction)
    {
        super(element, interaction);
        init();
    }

    /**
     * Method called by the constructor to perform initialization of the class attributes.
     */
    @Override
    public void init()
    {
        super.init();

        setSize();
    }

    /**
     * Limits the height of the component to 22px.  The width is taken from the width attribute and
     * is fixed only when flex is set to false; otherwise it is left to the layout manager.
     */
    protected void setSize()
    {
        int maxWidth = Integer.MAX_VALUE;
        // The height is always 22; the width stays Integer.MAX_VALUE unless a numeric width
        // attribute replaces it.
        Dimension size = new Dimension(maxWidth, 22);

        String widthAttr = element.getAttributeValue("width");

        if(widthAttr != null && isNumeric(widthAttr))
        {
            // A width of "80.5" gives a preferred size of 80 by 22.
            size.width = Float.valueOf(widthAttr).intValue();
            component.setPreferredSize(size);
        }

        widthAttr = element.getAttributeValue("flex");

        // Width is fixed only when flex is present and not true and a preferred size was set
        // above; a flex value of "false" with no width still falls to the flexible branch.
        if( widthAttr != null && component.isPreferredSizeSet() && !Boolean.valueOf(widthAttr).booleanValue() )
        {
            component.setMaximumSize(size);
            component.setMinimumSize(size);
        }
        else
        {
            // The height is pinned at 22 while the width may range from 0 to unbounded.
            component.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
            component.setMinimumSize(new Dimension(0, 22));
        }
    }

    /**
     * Called to obtain a component that can be used to render the element onto the screen.
     *
     * @return The swing component in which the element is rendered.
     */
    @Override
    public Component getComponent()
    {
        return component;
    }
}
