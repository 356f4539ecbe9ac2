package com.callazo.green.common.pageconversions.graphics.process.responses;

import com.callazo.green.common.pageconversions.graphics.config.RulePartConfigInfo;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.ConversionResponse;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.styles.StyleUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Content;
import org.jdom.Element;

/**
 * Default base of the responses: init ignores its configuration. It also holds what the responses
 * share: handing an element's children back to the rule manager, the regions of the view's screen
 * (the builder places each control at the top-left corner of the region holding it), and placing
 * a control into the region of the current parent context.
 */
public abstract class AbstractConversionResponse implements ConversionResponse
{
    public void init(RulePartConfigInfo responsePart) { }

    /**
     * Runs the rules on each child of the element, in order. The children are copied first, since
     * a response may change the source tree.
     */
    protected void handleChildren(Element sourceElement, IRuleManager ruleManager, ProcessMemory processMemory)
    {
        // Iterating the live content list while a response detaches or adds nodes could throw
        // ConcurrentModificationException or skip children.
        for (Iterator iterator = new ArrayList(sourceElement.getContent()).iterator(); iterator.hasNext();)
        {
            ruleManager.handle((Content)iterator.next(), processMemory);
        }
    }

    /**
     * Adds a region to the screen at the place the element's inline style gives with left and top
     * (a missing one counts as 0), and width and height when the style has them. Absolute places
     * inside an absolutely placed parent are relative to it, so the parent region's place is added.
     * @return the new region
     */
    protected Element createPositionedRegion(Element sourceElement, ProcessMemory processMemory)
    {
        Map style = StyleUtilities.parsePropertyString(sourceElement.getAttributeValue("style"));
        // Worked example: "left: 10px; top: 20px" inside a parent region at (100, 50) gives x =
        // 110 and y = 70.
        int x = length(style, "left", 0);
        int y = length(style, "top", 0);
        if (processMemory.hasParentContext())
        {
            // With no parent region found, the place stays relative to the screen.
            Element parentRegion = processMemory.findParentContext("region");
            if (parentRegion != null)
            {
                // The parent's x and y were set here in the same way, so they are already
                // absolute, and nested regions add up level by level.
                x += Integer.parseInt(parentRegion.getAttributeValue("x-position"));
                y += Integer.parseInt(parentRegion.getAttributeValue("y-position"));
            }
        }
        // createRegion adds the region to the screen, not to the parent region. Every region is
        // therefore a direct child of the screen and needs absolute coordinates.
        Element region = createRegion(processMemory);
        region.setAttribute("x-position", String.valueOf(x));
        region.setAttribute("y-position", String.valueOf(y));
        // Width and height are written only when the style names them; a present but empty value
        // gives 0.
        if (style.containsKey("width"))
            region.setAttribute("width", String.valueOf(length(style, "width", 0)));
        if (style.containsKey("height"))
            region.setAttribute("height", String.valueOf(length(style, "height", 0)));
        return region;
    }

    /**
     * Adds an output control to the region of the current parent context; with none, the control
     * gets a region of its own at the screen's default place.
     */
    protected void appendControl(Element control, ProcessMemory processMemory)
    {
        if (processMemory.hasParentContext())
        {
            // The control goes into the parent context element itself and takes its place.
            processMemory.retrieveParentContext().addContent(control);
        }
        else
        {
            // Every such control gets a new region, so two controls without a parent context are
            // both placed at (0, 0).
            Element region = createRegion(processMemory);
            region.setAttribute("x-position", "0");
            region.setAttribute("y-position", "0");
            region.addContent(control);
        }
    }

    private Element createRegion(ProcessMemory processMemory)
    {
        Element region = OutputElementUtilities.generateCjvElement("region");
        region.setAttribute("id", OutputElementUtilities.generateId("region"));
        region.setAttribute("layout", "reflow");
        processMemory.getScreenElement().addContent(region);
        return region;
    }

    /**
     * @return the CSS length of the style property in pixels, or the default when it is missing
     */
    protected static int length(Map style, String property, int defaultValue)
    {
        String value = (String)style.get(property);
        // An empty value counts as missing. Other values go to convertUnits, so "12pt" becomes
        // pixels.
        return value == null || value.length() == 0 ? defaultValue : StyleUtilities.convertUnits(value);
    }
}
