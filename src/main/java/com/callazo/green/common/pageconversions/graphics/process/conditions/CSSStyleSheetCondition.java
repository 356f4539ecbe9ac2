/*
 * Matches link elements that declare a CSS stylesheet; rel and type are compared as whole values
 * ignoring case, so rel="alternate stylesheet" or a missing type attribute fails.
 */
package com.callazo.green.common.pageconversions.graphics.process.conditions;

import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;

import org.jdom.Content;
import org.jdom.Element;

public class CSSStyleSheetCondition extends AbstractConversionCondition
{
    public boolean isMet(Content sourceContent)
    {
        if (sourceContent instanceof Element)
        {
            final Element element = (Element)sourceContent;

            return "link".equals(InputElementUtilities.getExtendedElementName(element))
                    && "stylesheet".equalsIgnoreCase(element.getAttributeValue("rel"))
                    && "text/css".equalsIgnoreCase(element.getAttributeValue("type"));
        }
       return false;
    }
}
