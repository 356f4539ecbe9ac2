package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;

import org.jdom.Element;

public class DluuxSpacer extends DluuxElement
{
    private Component component = null;

    /**
     * Standard DluuxElement constructor
     *
     * @param element the jdom element that the dluux element is to be constructed around
     * @param interaction the dluux interaction that this dluux element is associated with
     */
    public DluuxSpacer(Element element, DluuxInteraction interaction)
    {
        super(element, interaction);
        init();
    }

    /**
     * Method called by the constructor to perform initialization of the class attributes.
     */
    @Override
    protected void init()
    {
        super.init();

        createSpacer();
    }

    /**
     * Tries to determine what type of glue or rigid area to use based on the orientation, flex
     * and height or width attributes.  It uses glue unless flex is set to false.
     */
    protected void createSpacer()
    {
        String flexValue = element.getAttributeValue("flex");
        String orientValue = element.getAttributeValue("orient");
        // Without an orient attribute, or with an unknown orient value or an unusable size,
        // component stays null and getComponent returns null.
        if(orientValue != null)
        {
            // Glue is used when flex is absent or parses as true; any other flex text, such as
            // "no", counts as false and asks for a rigid area.
            if(flexValue == null || flexValue != null && Boolean.valueOf(flexValue).booleanValue())
            {
                if (orientValue.equals("horizontal"))
                    component = Box.createHorizontalGlue();
                else if (orientValue.equals("vertical"))
                    component = Box.createVerticalGlue();
            }
            else
            {

                // Only the attribute matching the orientation is read: width for horizontal,
                // height for vertical.
                String widthValue = element.getAttributeValue("width");
                String heightValue = element.getAttributeValue("height");

                if (orientValue.equals("horizontal"))
                {
                    // A fractional size is truncated, so "10.9" gives a 10-pixel area.
                    if (widthValue != null && isNumeric(widthValue))
                        component = Box.createRigidArea(new Dimension(Float.valueOf(widthValue).intValue(), 0));
                }
                else if (orientValue.equals("vertical"))
                {
                    if (heightValue != null && isNumeric(heightValue))
                        component = Box.createRigidArea(new Dimension(0, Float.valueOf(heightValue).intValue()));
                }
            }
        }
    }

    /**
     * Called to obtain a component that can be used to render the element onto the screen.  Returns null
     * if no spacer could be determined from the attributes.
     *
     * @return The swing component in which the element is rendered.
     */
    @Override
    public Component getComponent()
    {
        return component;
    }
}
