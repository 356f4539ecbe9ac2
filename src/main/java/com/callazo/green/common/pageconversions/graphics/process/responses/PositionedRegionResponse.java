package com.callazo.green.common.pageconversions.graphics.process.responses;

import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import org.jdom.Content;
import org.jdom.Element;

/**
 * An absolutely positioned element (span or div with left/top): a region of the view at that place,
 * which holds the controls made from the element's content.
 */
public class PositionedRegionResponse extends ContainerResponse
{
    public void invoke(Content sourceContent, IRuleManager ruleManager, ProcessMemory processMemory)
    {
        Element region = createPositionedRegion((Element)sourceContent, processMemory);
        // Pushed before the container work, so text and controls inside land in this region, and
        // nested positioned elements add this region's place to theirs.
        processMemory.addParentContext(region);
        try
        {
            super.invoke(sourceContent, ruleManager, processMemory);
        }
        finally
        {
            processMemory.removeParentContext();
        }
    }
}
