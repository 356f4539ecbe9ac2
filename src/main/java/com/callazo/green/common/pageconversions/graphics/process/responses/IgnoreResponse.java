package com.callazo.green.common.pageconversions.graphics.process.responses;

import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import org.jdom.Content;

/**
 * Content that has no part in the view (the page head, scripts, JSP scriptlets): nothing is
 * written, and its children are not visited.
 */
public class IgnoreResponse extends AbstractConversionResponse
{
    /**
     * handleChildren is not called, so nothing below this content reaches the rules or the output.
     */
    public void invoke(Content sourceContent, IRuleManager ruleManager, ProcessMemory processMemory) { }
}
