/*
 * Extends the range proxy with the weekday selection of a dated weekly schedule, kept as the
 * node's bit string. The range superclass handles the start and end dates in every step, and this
 * class adds the DAYS value after it on copy, paste and XML output. On XML input the order is
 * reversed because the superclass clears the element once it has read it.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleDatedWeeklyNode;

import org.jdom.Element;

/**
 * Schedule node proxy for dated weekly schedules: the dates of the range plus the days of the
 * week.
 */
public class ProxyScheduleDatedWeekly extends ProxyScheduleRange
{
    private String days;

    @Override
    protected void copyFrom(CopyContextImpl context, CoreNode targetNode) throws CopyException
    {
        super.copyFrom(context, targetNode);
        days = ((CoreScheduleDatedWeeklyNode) targetNode).getBitString();
    }

    @Override
    protected void applyValues(PasteContextImpl context, CoreNode targetNode) throws PasteException
    {
        super.applyValues(context, targetNode);
        // A missing day string leaves the target's existing days unchanged rather than clearing
        // them.
        if (days != null)
            ((CoreScheduleDatedWeeklyNode) targetNode).setBitString(days);
    }

    @Override
    protected String getCloneSource()
    {
        return "/defs/core/scheduleclones/datedweekly";
    }

    static final String[] xmlElementNames = new String[]{"SCHEDULE-DATED-WEEKLY"};

    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    public void toXmlElement(Element baseElem, Element paramElem)
    {
        super.toXmlElement(baseElem, baseElem);
        JDomHelper.addChildWithText(baseElem, "DAYS", days);
    }

    public void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException
    {
        // read before the range, which drops the content it has read
        days = JDomHelper.getExpectedChildTextTrim(baseElem, "DAYS");
        super.fromXmlElement(baseElem, baseElem);
    }
}
