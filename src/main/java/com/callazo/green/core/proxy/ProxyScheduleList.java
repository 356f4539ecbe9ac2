/*
 * Carries the dates of a date list schedule as a list of text values through copy, XML and paste.
 * copyFrom reads each date node's value string, toXmlElement writes one DATE child per date in
 * list order, and fromXmlElement reads them back in the same order. applyValues parses all of them
 * with ProxyScheduleDate.parseDate before replacing the target's dates in one setDates call.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDateNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleListNode;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Schedule node proxy that also carries the dates of a date list schedule.
 */
public class ProxyScheduleList extends ProxyScheduleNode
{
    private List<String> dates = new ArrayList<String>();

    @Override
    protected void copyFrom(CopyContextImpl context, CoreNode targetNode) throws CopyException
    {
        super.copyFrom(context, targetNode);
        // A fresh list is made so a proxy reused for another copy does not keep dates from the
        // earlier node.
        dates = new ArrayList<String>();
        for (CoreDateNode dateNode : ((CoreScheduleListNode) targetNode).getDates())
            dates.add(dateNode.getValueString());
    }

    @Override
    protected void applyValues(PasteContextImpl context, CoreNode targetNode) throws PasteException
    {
        super.applyValues(context, targetNode);
        // All dates are parsed first, so a bad date raises PasteException before setDates is
        // called; an empty list passes an empty array.
        CJDateContent[] values = new CJDateContent[dates.size()];
        for (int i = 0; i < values.length; i++)
            values[i] = ProxyScheduleDate.parseDate(dates.get(i));
        try
        {
            ((CoreScheduleListNode) targetNode).setDates(values);
        }
        catch (CoreDatabaseException e)
        {
            throw new PasteException("Cannot set the dates of " + targetNode.getFullPath() + ": " + e.getMessage(), e);
        }
    }

    @Override
    protected String getCloneSource()
    {
        return "/defs/core/scheduleclones/list";
    }

    static final String[] xmlElementNames = new String[]{"SCHEDULE-LIST"};

    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    public void toXmlElement(Element baseElem, Element paramElem)
    {
        super.toXmlElement(baseElem, baseElem);
        for (String date : dates)
            JDomHelper.addChildWithText(baseElem, "DATE", date);
    }

    public void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException
    {
        super.fromXmlElement(baseElem, baseElem);
        dates = new ArrayList<String>();
        for (Object o : baseElem.getChildren("DATE"))
            dates.add(((Element) o).getTextTrim());
        baseElem.removeContent();
    }
}
