package com.callazo.green.common.pageconversions.graphics.process.conditions;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Needs a usemap attribute and at least one map sibling on either side. The usemap value is not
 * compared to the map's name.
 */
public class ImageNavigationMapCondition extends AbstractConversionCondition
{
    public boolean isMet(Content source)
    {
        if (!(source instanceof Element))
            return false;

        Element sourceElement = (Element)source;
        String useMap = sourceElement.getAttributeValue("usemap");

        try
        {
            if(useMap == null)
                return false;

            // See if we have a nav Map element as a sibling
            if(XPath.selectSingleNode(sourceElement, "preceding-sibling::*[local-name()='map']") == null &&
               XPath.selectSingleNode(sourceElement, "following-sibling::*[local-name()='map']") == null)
                return false;

            // Was a usemap and sibling element lets handle the navigation map
            return true;
        }
        catch (JDOMException e)
        {
            return false;
        }
    }
}
