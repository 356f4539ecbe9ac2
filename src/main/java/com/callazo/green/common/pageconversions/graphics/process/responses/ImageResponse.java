package com.callazo.green.common.pageconversions.graphics.process.responses;

import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.ConversionException;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.styles.StyleUtilities;

import java.util.Map;

import org.jdom.Content;
import org.jdom.Element;

/**
 * An img of the page: an image control whose file the resource manager bundles with the view (or
 * refers to under _common). Its size comes from the width and height attributes or inline style;
 * an absolutely positioned image gets a region of its own at its place. An image whose file cannot
 * be found is left out and reported in the view's errors.
 */
public class ImageResponse extends AbstractConversionResponse
{
    public void invoke(Content sourceContent, IRuleManager ruleManager, ProcessMemory processMemory)
    {
        Element img = (Element)sourceContent;
        String src = img.getAttributeValue("src");
        // An img without src writes nothing and reports nothing.
        if (src == null)
            return;

        Element image = OutputElementUtilities.generateCjvElement("image");
        image.setAttribute("id", OutputElementUtilities.generateId("image"));
        try
        {
            // The resource is handled before any size or place is read, so an image that cannot be
            // found leaves no empty region on the screen.
            processMemory.handleResource(src, image);
        }
        catch (ConversionException e)
        {
            AuditManager.getInstance().addMessage(AuditManager.ERROR, "jsp2cjv.image-not-added", new Object[] {src, e});
            return;
        }

        Map style = StyleUtilities.parsePropertyString(img.getAttributeValue("style"));
        String width = img.getAttributeValue("width");
        String height = img.getAttributeValue("height");
        // The style size wins only when it gives both width and height. Otherwise the attributes
        // are used, e.g. a style width alone with attributes 40 and 20 keeps 40 by 20.
        if (style.containsKey("width") && style.containsKey("height"))
        {
            width = (String)style.get("width");
            height = (String)style.get("height");
        }
        // Size is written only as a pair; with one dimension missing, both are left off.
        if (width != null && height != null)
        {
            image.setAttribute("width", String.valueOf(StyleUtilities.convertUnits(width)));
            image.setAttribute("height", String.valueOf(StyleUtilities.convertUnits(height)));
        }

        // Either left or top alone makes the image positioned; the one that is missing counts as
        // 0.
        if (style.containsKey("left") || style.containsKey("top"))
            createPositionedRegion(img, processMemory).addContent(image);
        else
            appendControl(image, processMemory);
    }
}
