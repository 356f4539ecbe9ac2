/*
 * Carries a wildcard schedule's date mask and week of month. The date is kept as text and parsed
 * with ProxyScheduleDate.parseDate on paste, while the week is an int written as decimal text in a
 * WEEK child. applyValues passes both to setWildcard in one call so they are set together.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleWildcardNode;

import org.jdom.Element;

/**
 * Schedule node proxy that also carries the date mask and week of month of a wildcard schedule.
 */
public class ProxyScheduleWildcard extends ProxyScheduleNode
{
    private String date;
    /**
     * Stays 0 until copyFrom or fromXmlElement sets it.
     */
    private int week;

    @Override
    protected void copyFrom(CopyContextImpl context, CoreNode targetNode) throws CopyException
    {
        super.copyFrom(context, targetNode);
        CoreScheduleWildcardNode wildcard = (CoreScheduleWildcardNode) targetNode;
        date = wildcard.getDate().toString();
        week = wildcard.getWeekOfMonth();
    }

    @Override
    protected void applyValues(PasteContextImpl context, CoreNode targetNode) throws PasteException
    {
        super.applyValues(context, targetNode);
        ((CoreScheduleWildcardNode) targetNode).setWildcard(ProxyScheduleDate.parseDate(date), week);
    }

    @Override
    protected String getCloneSource()
    {
        return "/defs/core/scheduleclones/wildcard";
    }

    static final String[] xmlElementNames = new String[]{"SCHEDULE-WILDCARD"};

    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    public void toXmlElement(Element baseElem, Element paramElem)
    {
        super.toXmlElement(baseElem, baseElem);
        JDomHelper.addChildWithText(baseElem, "DATE", date);
        JDomHelper.addChildWithText(baseElem, "WEEK", String.valueOf(week));
    }

    public void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException
    {
        super.fromXmlElement(baseElem, baseElem);
        date = JDomHelper.getExpectedChildTextTrim(baseElem, "DATE");
        String weekText = JDomHelper.getExpectedChildTextTrim(baseElem, "WEEK");
        try
        {
            // A WEEK body such as " 2" arrives trimmed as "2"; text like "second" is rejected with
            // XMLInputException, so the proxy is never left with a guessed week.
            week = Integer.parseInt(weekText);
        }
        catch (NumberFormatException e)
        {
            throw new XMLInputException("body of WEEK tag must be an integer, was: " + weekText);
        }
        baseElem.removeContent();
    }
}
