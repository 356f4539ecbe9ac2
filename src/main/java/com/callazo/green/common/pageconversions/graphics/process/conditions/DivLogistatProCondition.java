package com.callazo.green.common.pageconversions.graphics.process.conditions;

import java.util.List;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Requires exactly two scriptlet descendants, not at least two, plus a logistat_include
 * descendant. Both are matched by local name in any namespace.
 */
public class DivLogistatProCondition extends AbstractConversionCondition
{
    public boolean isMet(Content source)
    {
        if (!(source instanceof Element))
            return false;

        Element sourceElement = (Element)source;

        try
        {
            // Look for two javascript 'blobs'
            List scriptlets = XPath.selectNodes(sourceElement, "descendant::*[local-name()='scriptlet']");
            if (scriptlets.size() != 2)
                return false;

            // found both scriptlets, let's look for the 'include' element used by
            // Logistat PRO
            Element include = (Element)XPath.selectSingleNode(sourceElement,"descendant::*[local-name()='logistat_include']");
            if (include == null)
                return false;

            // found everything required so it matches
            return true;
        }
        catch (JDOMException e)
        {
            return false;
        }
    }
}
