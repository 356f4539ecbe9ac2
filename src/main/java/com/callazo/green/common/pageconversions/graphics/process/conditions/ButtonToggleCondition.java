/*
 * Matches any element whose type attribute names a toggle button, either by one of two class-style
 * names or by the code 1, ignoring case; the element name itself is not checked.
 */
package com.callazo.green.common.pageconversions.graphics.process.conditions;

import org.jdom.Content;
import org.jdom.Element;

public class ButtonToggleCondition extends AbstractConversionCondition
{
    public boolean isMet(Content source)
    {
        if (!(source instanceof Element))
            return false;

        Element sourceElement = (Element)source;
        String value = sourceElement.getAttributeValue("type");

        return value != null && (value.equalsIgnoreCase("ControlImageButton.TOGGLE") || value.equalsIgnoreCase("WidgetImageButton.TOGGLE")
                    || value.equalsIgnoreCase("1"));
    }
}
