/*
 * Carries the weekday selection of a weekly schedule as the node's bit string. After the base
 * schedule values, copyFrom reads the string, toXmlElement writes it as DAYS, fromXmlElement reads
 * it back and clears the element, and applyValues sets it on the target node.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleWeeklyNode;

import org.jdom.Element;

/**
 * Schedule node proxy that also carries the days of the week of a weekly schedule.
 */
public class ProxyScheduleWeekly extends ProxyScheduleNode
{
    private String days;

    @Override
    protected void copyFrom(CopyContextImpl context, CoreNode targetNode) throws CopyException
    {
        super.copyFrom(context, targetNode);
        days = ((CoreScheduleWeeklyNode) targetNode).getBitString();
    }

    @Override
    protected void applyValues(PasteContextImpl context, CoreNode targetNode) throws PasteException
    {
        super.applyValues(context, targetNode);
        // Without a day string the target keeps its current days; the string is passed on
        // unchecked, in whatever format the node's getBitString produced.
        if (days != null)
            ((CoreScheduleWeeklyNode) targetNode).setBitString(days);
    }

    @Override
    protected String getCloneSource()
    {
        return "/defs/core/scheduleclones/weekly";
    }

    static final String[] xmlElementNames = new String[]{"SCHEDULE-WEEKLY"};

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
        super.fromXmlElement(baseElem, baseElem);
        days = JDomHelper.getExpectedChildTextTrim(baseElem, "DAYS");
        baseElem.removeContent();
    }
}
