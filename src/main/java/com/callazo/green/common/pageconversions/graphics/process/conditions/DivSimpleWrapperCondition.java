package com.callazo.green.common.pageconversions.graphics.process.conditions;

import com.callazo.green.common.pageconversions.graphics.process.styles.StyleUtilities;

import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;

public class DivSimpleWrapperCondition extends AbstractConversionCondition
{

    public DivSimpleWrapperCondition()
    {
    }

    /**
     * Any element without top or left in its inline style matches, whatever its tag. Non-elements
     * fall back to the base class and never match.
     */
    public boolean isMet(Content sourceContent)
    {
        if (sourceContent instanceof Element)
        {
            final Element div = (Element)sourceContent;

            // Looking for <div> elements that act as containers (e.g. columns) with image areas etc.
            // But don't pick up any divs with explicit positing.

            final Attribute style = div.getAttribute("style");

            if (style != null)
            {
                Map styleProperties = StyleUtilities.parsePropertyString(style.getValue());

                if (styleProperties.containsKey("top") || styleProperties.containsKey("left"))
                    return false;
            }

            return true;
        }
        else
        {
            return super.isMet(sourceContent);
        }
    }
}
