package com.callazo.green.common.pageconversions.graphics.process.conditions;

import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;

import java.util.Iterator;
import java.util.List;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Matches when imagearealabel is a direct GQL child, or a deeper one is found whose first ancestor
 * div in document order is this element.
 */
public class DivImageAreaLabelCondition extends AbstractConversionCondition
{
    public boolean isMet(Content source)
    {
        if (!(source instanceof Element))
            return false;

        Element sourceElement = (Element)source;

        try
        {
            if (sourceElement.getChild("imagearealabel", InputElementUtilities.GQL) != null)
                return true;

            // Just in case the imagearealabel is buried a few levels deep,
            // find all elements with the pattern matching "imagearealabel" then check
            // to see if its ancestor div is this element
            List elements = XPath.selectNodes(sourceElement, "descendant::*[local-name()='imagearealabel']");

            for (Iterator iterator = elements.iterator(); iterator.hasNext();)
            {
                Element mapElement = (Element)iterator.next();
                Element parent = (Element) XPath.selectSingleNode(mapElement, "ancestor::div");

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
