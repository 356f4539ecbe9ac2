/*
 * Adds the start and end times of a continuous schedule, kept as text, to what ProxyScheduleRange
 * keeps. The times are read from the node at copy, written as START-TIME and END-TIME elements,
 * and parsed back into CJTimeContent values at paste after the range values are applied.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleContNode;

import org.jdom.Element;

/**
 * Schedule node proxy for continuous schedules: the dates of the range plus the start and end
 * times.
 */
public class ProxyScheduleCont extends ProxyScheduleRange
{
    /**
     * Text of the start time; null or the text "null" means no time.
     */
    private String startTime;
    private String endTime;

    @Override
    protected void copyFrom(CopyContextImpl context, CoreNode targetNode) throws CopyException
    {
        super.copyFrom(context, targetNode);
        CoreScheduleContNode cont = (CoreScheduleContNode) targetNode;
        try
        {
            // String.valueOf turns a missing time into the text "null", which parseTime turns back
            // into null.
            startTime = String.valueOf(cont.getStartTime());
            endTime = String.valueOf(cont.getEndTime());
        }
        catch (CJDataValueException e)
        {
            throw new CopyException("Invalid times in schedule " + targetNode.getFullPath() + ": " + e.getMessage(), e);
        }
    }

    @Override
    protected void applyValues(PasteContextImpl context, CoreNode targetNode) throws PasteException
    {
        super.applyValues(context, targetNode);
        CoreScheduleContNode cont = (CoreScheduleContNode) targetNode;
        // A bad start text throws before either time is set; a bad end text throws after the start
        // time is already set.
        cont.setStartTime(parseTime(startTime));
        cont.setEndTime(parseTime(endTime));
    }

    private static CJTimeContent parseTime(String text) throws PasteException
    {
        if (text == null || text.equals("null"))
            return null;
        try
        {
            return new CJTimeContent().parse(text);
        }
        catch (CJDataValueException e)
        {
            // The parse exception is not chained; only the text is kept in the message.
            throw new PasteException("Invalid schedule time \"" + text + '"');
        }
    }

    @Override
    protected String getCloneSource()
    {
        return "/defs/core/scheduleclones/continuous";
    }

    static final String[] xmlElementNames = new String[]{"SCHEDULE-CONTINUOUS"};

    /**
     * Returns the only entry of xmlElementNames, the name ProxyFactory maps back to this class.
     */
    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    public void toXmlElement(Element baseElem, Element paramElem)
    {
        super.toXmlElement(baseElem, baseElem);
        // Written after the range content, in the same element.
        JDomHelper.addChildWithText(baseElem, "START-TIME", startTime);
        JDomHelper.addChildWithText(baseElem, "END-TIME", endTime);
    }

    public void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException
    {
        // read before the range, which drops the content it has read
        startTime = JDomHelper.getExpectedChildTextTrim(baseElem, "START-TIME");
        endTime = JDomHelper.getExpectedChildTextTrim(baseElem, "END-TIME");
        super.fromXmlElement(baseElem, baseElem);
    }
}
