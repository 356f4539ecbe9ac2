/*
 * Carries the date of a date schedule node between a stored schedule, a proxy and its XML form.
 * copyFrom captures the date as text, toXmlElement and fromXmlElement write and read it in a DATE
 * child, and applyValues parses it back onto the target node after the base schedule values. The
 * static parseDate is shared by the range, list and wildcard proxies, so the text form written
 * here must stay readable by CJDateContent.parse.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleDateNode;

import org.jdom.Element;

/**
 * Schedule node proxy that also carries the date of a date schedule.
 */
public class ProxyScheduleDate extends ProxyScheduleNode
{
    private String date;

    @Override
    protected void copyFrom(CopyContextImpl context, CoreNode targetNode) throws CopyException
    {
        super.copyFrom(context, targetNode);
        date = ((CoreScheduleDateNode) targetNode).getDate().toString();
    }

    @Override
    protected void applyValues(PasteContextImpl context, CoreNode targetNode) throws PasteException
    {
        super.applyValues(context, targetNode);
        ((CoreScheduleDateNode) targetNode).setDate(parseDate(date));
    }

    /**
     * Reads a date as written by CJDateContent.toString; null stays null.
     */
    static CJDateContent parseDate(String text) throws PasteException
    {
        // The text "null" is treated like null because String.valueOf on an unset date, as the
        // range proxy uses it, yields that text.
        if (text == null || text.equals("null"))
            return null;
        try
        {
            return new CJDateContent().parse(text);
        }
        catch (CJDataValueException e)
        {
            throw new PasteException("Invalid schedule date \"" + text + '"');
        }
    }

    @Override
    protected String getCloneSource()
    {
        return "/defs/core/scheduleclones/date";
    }

    static final String[] xmlElementNames = new String[]{"SCHEDULE-DATE"};

    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    public void toXmlElement(Element baseElem, Element paramElem)
    {
        super.toXmlElement(baseElem, baseElem);
        JDomHelper.addChildWithText(baseElem, "DATE", date);
    }

    public void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException
    {
        super.fromXmlElement(baseElem, baseElem);
        date = JDomHelper.getExpectedChildTextTrim(baseElem, "DATE");
        // Content is cleared once read so the DATE child is not later taken for a child proxy.
        baseElem.removeContent();
    }
}
