package com.callazo.green.common.pageconversions.graphics.process.conditions;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Check for HOA buttons based on symbol name and use of 'hoa_panel' image source.
 * Also check if hand image is INSIDE div.
 */
public class DivHOACondition extends AbstractConversionCondition
{
    /**
     * Both must hold: the symbol contains "Hand", and some descendant img has a src containing
     * "hoa_panel".
     */
    public boolean isMet(Content source)
    {
        if (!(source instanceof Element))
            return false;

        Element sourceElement = (Element)source;
        String value = sourceElement.getAttributeValue("symbol");

        try
        {
            if (value == null || value.indexOf("Hand")  <= -1)
                return false;

            Element img = (Element)XPath.selectSingleNode(sourceElement, "descendant::img[contains(@src, 'hoa_panel')]");
            if (img == null)
                return false;

            return true;
        }
        catch (JDOMException e)
        {
            return false;
        }
    }
}
