package com.callazo.green.common.pageconversions.graphics.process.conditions;

import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;

import java.util.Iterator;
import java.util.List;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Any of these makes a color map: a symbol containing "ColorMap", a direct GQL colormap child,
 * direct map and img children, or a deeper colormap or map whose nearest div ancestor is this
 * element.
 */
public class DivColorMapCondition extends AbstractConversionCondition
{
    public boolean isMet(Content source)
    {
        if (!(source instanceof Element))
            return false;

        Element sourceElement = (Element)source;
        String value = sourceElement.getAttributeValue("symbol");

        try
        {
            if (value != null && value.indexOf("ColorMap") > -1)
                return true;

            if (sourceElement.getChild("colormap", InputElementUtilities.GQL) != null)
                return true;

            if (sourceElement.getChild("map") != null && sourceElement.getChild("img") != null)
                return true;

            // Just in case the colormap is buried a few levels deep,
            // find all elements with the pattern matching "colormap" then check
            // to see if its parent is a div
            List elements = XPath.selectNodes(sourceElement,
                                              "descendant::*[local-name()='colormap'] | descendant::map");

            for (Iterator iterator = elements.iterator(); iterator.hasNext();)
            {
                Element mapElement = (Element)iterator.next();
                // ancestor is a reverse axis, so position 1 selects the nearest ancestor div.
                Element parent = (Element)XPath.selectSingleNode(mapElement, "ancestor::div[1]");

                if (parent.equals(sourceElement))
                    return true;
            }

            return false;
        }
        catch (JDOMException e)
        {
            return false;
        }
    }
}
