/*
 * Base for conditions whose init needs no configuration and whose default answer is no match;
 * subclasses override isMet and may return super.isMet as their no-match result.
 */
package com.callazo.green.common.pageconversions.graphics.process.conditions;

import com.callazo.green.common.pageconversions.graphics.config.RulePartConfigInfo;
import com.callazo.green.common.pageconversions.graphics.process.ConversionCondition;

import org.jdom.Content;

public abstract class AbstractConversionCondition implements ConversionCondition
{
    public void init(RulePartConfigInfo conditionPart) { }

    public boolean isMet(Content sourceContent)
    {
        return false;
    }
}
