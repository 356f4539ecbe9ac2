package com.callazo.green.common.pageconversions.graphics.process.responses;

import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.Text;

/**
 * A piece of text of the page: an inline-text control holding it in the page's default language,
 * styled by the elements around it. White space alone writes nothing.
 */
public class TextResponse extends AbstractConversionResponse
{
    public void invoke(Content sourceContent, IRuleManager ruleManager, ProcessMemory processMemory)
    {
        // getTextNormalize trims and collapses inner white space to single spaces, e.g. "  a \n b
        // " becomes "a b".
        String text = ((Text)sourceContent).getTextNormalize();
        if (text.length() == 0)
            return;

        Element inlineText = OutputElementUtilities.generateCjvElement("inline-text");
        inlineText.setAttribute("id", OutputElementUtilities.generateId("inline-text"));
        // The style id comes from the style manager's current stack, so it reflects the containers
        // open around this text.
        inlineText.setAttribute("style-idref", processMemory.getStyleManager().retrieveStyleIdForText());
        Element variant = OutputElementUtilities.generateCjvElement("variant");
        // Written as xml:lang, using Locale.toString, e.g. "en_US".
        variant.setAttribute("lang", processMemory.getDefaultLocale().toString(), Namespace.XML_NAMESPACE);
        variant.setText(text);
        inlineText.addContent(variant);
        appendControl(inlineText, processMemory);
    }
}
