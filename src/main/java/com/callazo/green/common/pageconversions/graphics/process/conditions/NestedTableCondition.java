/*
 * Checks, for table elements only, whether an XPath search finds a table inside a cell of one of
 * their rows; other content and XPath errors fall back to the base class's false.
 */
package com.callazo.green.common.pageconversions.graphics.process.conditions;

import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;

import java.util.List;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Matches a table that directly nests another table as &lt;tr&gt;&lt;td&gt;&lt;table&gt;.
 */
public class NestedTableCondition extends AbstractConversionCondition
{
    public boolean isMet(Content sourceContent)
    {
        if (sourceContent instanceof Element)
        {
            final Element sourceElement = (Element)sourceContent;

            if ("table".equals(InputElementUtilities.getExtendedElementName(sourceElement)))
            {
                try
                {
                    // The path steps only through direct children, so a tr inside tbody, or a
                    // table wrapped in a div within the td, is not found; unprefixed XPath names
                    // also match only elements with no namespace.
                    final List innerTables = XPath.selectNodes(sourceElement, "tr/td/table");
                    return innerTables.size() > 0;
                }
                catch (JDOMException e)
                {
                    return super.isMet(sourceContent);
                }
            }
        }
        return super.isMet(sourceContent);
    }
}
