/*
 * Matches a elements that carry an href attribute, or, when init turns on check-scripted, only
 * those whose href is a javascript: URL.
 */
package com.callazo.green.common.pageconversions.graphics.process.conditions;

import com.callazo.green.common.pageconversions.graphics.config.RulePartConfigInfo;
import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;

import java.util.Enumeration;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;

public class AnchorLinkCondition extends AbstractConversionCondition
{
    /**
     * Stays false until init sees check-scripted, so by default any anchor with an href, even an
     * empty one, matches.
     */
    private boolean checkScripted = false;

    public boolean isMet(Content content)
    {
        if (content instanceof Element)
        {
            Element element = (Element)content;
            Attribute href = element.getAttribute("href");
            return "a".equals(InputElementUtilities.getExtendedElementName(element)) &&
                    href != null && (!checkScripted || isHrefScripted(href));
        }
        return false; 
    }

    private boolean isHrefScripted(Attribute href)
    {
        String hrefValue = href.getValue();

        // The prefix test ignores case but not leading spaces, so JavaScript:go() passes while "
        // javascript:go()" does not.
        return(hrefValue.toLowerCase().startsWith("javascript:"));
    }

    public void init(RulePartConfigInfo conditionPart)
    {
        Enumeration parametersNames =  conditionPart.getInitParameterNames();

        while (parametersNames.hasMoreElements())
        {
            String paramName = (String)parametersNames.nextElement();

            if ("check-scripted".equals(paramName))
                checkScripted = "true".equalsIgnoreCase(conditionPart.getInitParameter(paramName));
        }
    }
}
