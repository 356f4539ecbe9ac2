/*
 * Carries the start and end dates of a dated schedule, and is the base of the dated weekly proxy.
 * Dates are read through the DatedSchedule interface and kept as text, written to START-DATE and
 * END-DATE children, and parsed back with ProxyScheduleDate.parseDate when pasted. fromXmlElement
 * clears the element after reading, so subclasses must read their own children before calling it.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.DatedSchedule;

import org.jdom.Element;

/**
 * Schedule node proxy that also carries the start and end dates of a date range schedule; the
 * dated weekly and continuous proxies build on it.
 */
public class ProxyScheduleRange extends ProxyScheduleNode
{
    private String startDate;
    private String endDate;

    @Override
    protected void copyFrom(CopyContextImpl context, CoreNode targetNode) throws CopyException
    {
        super.copyFrom(context, targetNode);
        DatedSchedule dated = (DatedSchedule) targetNode;
        try
        {
            // String.valueOf turns an unset date into the text "null", which parseDate turns back
            // into null on paste, so an open-ended range survives the round trip.
            startDate = String.valueOf(dated.getStartDate());
            endDate = String.valueOf(dated.getEndDate());
        }
        catch (CJDataValueException e)
        {
            throw new CopyException("Invalid dates in schedule " + targetNode.getFullPath() + ": " + e.getMessage(), e);
        }
    }

    @Override
    protected void applyValues(PasteContextImpl context, CoreNode targetNode) throws PasteException
    {
        super.applyValues(context, targetNode);
        DatedSchedule dated = (DatedSchedule) targetNode;
        // Each end is set on its own; a bad start date throws before the end date is applied.
        dated.setStartDate(ProxyScheduleDate.parseDate(startDate));
        dated.setEndDate(ProxyScheduleDate.parseDate(endDate));
    }

    @Override
    protected String getCloneSource()
    {
        return "/defs/core/scheduleclones/range";
    }

    static final String[] xmlElementNames = new String[]{"SCHEDULE-RANGE"};

    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    public void toXmlElement(Element baseElem, Element paramElem)
    {
        super.toXmlElement(baseElem, baseElem);
        JDomHelper.addChildWithText(baseElem, "START-DATE", startDate);
        JDomHelper.addChildWithText(baseElem, "END-DATE", endDate);
    }

    public void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException
    {
        super.fromXmlElement(baseElem, baseElem);
        startDate = JDomHelper.getExpectedChildTextTrim(baseElem, "START-DATE");
        endDate = JDomHelper.getExpectedChildTextTrim(baseElem, "END-DATE");
        // read elements are dropped so they are not taken for child proxies
        baseElem.removeContent();
    }
}
