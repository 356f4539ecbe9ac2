/*
 * Matches td cells that act only as fixed-width spacers: their text is exactly one non-breaking
 * space and they have a width attribute.
 */
package com.callazo.green.common.pageconversions.graphics.process.conditions;

import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;

import org.jdom.Content;
import org.jdom.Element;

public class IgnoredCellCondition extends AbstractConversionCondition
{
    public boolean isMet(Content sourceContent)
    {
        if (sourceContent instanceof Element)
        {
            Element element = (Element)sourceContent;

            // getText returns only the cell's direct text, untrimmed, so a cell holding a space
            // plus the non-breaking space, or one wrapping it in a child element, does not match.
            return "td".equals(InputElementUtilities.getExtendedElementName(element)) &&
                    element.getText().equals(String.valueOf('\u00A0')) &&
                    element.getAttribute("width") != null ;
        }
        return false;
    }
}
