package com.callazo.green.common.pageconversions.graphics.process.conditions;

import java.util.Iterator;
import java.util.List;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Needs an imagearealabel whose first ancestor div is this element, plus a descendant table whose
 * first ancestor div is also this element.
 */
public class DivTableImageAreaLabelCondition extends AbstractConversionCondition
{
    public boolean isMet(Content source)
    {
        if (!(source instanceof Element))
            return false;

        Element sourceElement = (Element)source;

        try
        {
            // Find all the imagearealabel elements whose ancestor 'div' matches this source div
            List elements = XPath.selectNodes(sourceElement, "descendant::*[local-name()='imagearealabel']");

            for (Iterator iterator = elements.iterator(); iterator.hasNext();)
            {
                Element mapElement = (Element)iterator.next();
                Element parent = (Element) XPath.selectSingleNode(mapElement, "ancestor::div");

                if (parent.equals(sourceElement))
                {
                    // Found the matching div, now look for a table inside it
                    final Element table = (Element)XPath.selectSingleNode(parent, "descendant::table");
                    if ((table != null) &&
                        parent.equals(((Element) XPath.selectSingleNode(table, "ancestor::div"))))
                    {
                        // The table's ancestor div is this same div
                        return true;
                    }
                }
            }
            // No matching div with a table found
            return false;
        }
        catch (JDOMException e)
        {
            return false;
        }
    }
}
