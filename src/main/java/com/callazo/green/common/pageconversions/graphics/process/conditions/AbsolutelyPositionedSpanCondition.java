/*
 * Matches span elements whose inline style positions them absolutely with a left or top offset;
 * everything else, including non-element content and spans with no style attribute, is rejected.
 */
package com.callazo.green.common.pageconversions.graphics.process.conditions;

import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.styles.StyleUtilities;

import java.util.Map;

import org.jdom.Content;
import org.jdom.Element;

public class AbsolutelyPositionedSpanCondition extends AbstractConversionCondition
{
    public boolean isMet(Content sourceContent)
    {
        if (sourceContent instanceof Element)
        {
            final Element sourceElement = (Element)sourceContent;

            if ("span".equals(InputElementUtilities.getExtendedElementName(sourceElement)))
            {
                // If the style="left:XXX;top:YYY" is present and position="absolute", return true
                final String style = sourceElement.getAttributeValue("style");
                if (style != null)
                {
                    Map properties = StyleUtilities.parsePropertyString(style);
                    // Position must equal absolute exactly as parsed, so a span with left:10px and
                    // position:relative fails, and so does one with only position:absolute.
                    return (properties.containsKey("left") || properties.containsKey("top")) && "absolute".equals(properties.get("position"));
                }
            }
        }
        return false;
    }
}
