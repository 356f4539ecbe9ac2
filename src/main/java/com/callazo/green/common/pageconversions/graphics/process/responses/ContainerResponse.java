package com.callazo.green.common.pageconversions.graphics.process.responses;

import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.styles.IStyleManager;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * An element that only wraps others (the document root, body, p, b, a non-positioned div, ...):
 * its own style and inline style apply to what it holds, and its children go back to the rules.
 * Also the response for any element no rule list names.
 */
public class ContainerResponse extends AbstractConversionResponse
{
    public void invoke(Content sourceContent, IRuleManager ruleManager, ProcessMemory processMemory)
    {
        // Cast: this response must be reached only for elements.
        Element sourceElement = (Element)sourceContent;
        IStyleManager styleManager = processMemory.getStyleManager();
        // The style manager pushes an entry for every HTML element, but none for a JSP or GQL tag
        // it has no control style for, so only HTML elements take one off again.
        boolean html = sourceElement.getNamespace().equals(Namespace.NO_NAMESPACE);
        if (html)
            styleManager.pushElementInfo(sourceElement);
        // Properties are pushed only when a style attribute is present, and only then is the
        // matching entry removed after the children.
        String style = sourceElement.getAttributeValue("style");
        if (style != null)
            styleManager.pushStyleProperties(style);

        handleChildren(sourceElement, ruleManager, processMemory);

        // Entries come off in the reverse order of the pushes, inline style first and element
        // entry last, so the style stack is left as it was found.
        if (style != null)
            styleManager.removeComboInfo();
        if (html)
            styleManager.removeComboInfo();
    }
}
