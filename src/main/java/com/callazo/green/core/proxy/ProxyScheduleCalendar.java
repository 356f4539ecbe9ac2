/*
 * Extends the schedule-node proxy with one calendar identifier string: copyFrom reads it from the
 * node, applyValues writes it back, and the XML form keeps it in a CALENDAR child. Both node
 * methods cast the target, so they need a CoreScheduleCalendarNode.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleCalendarNode;

import org.jdom.Element;

public class ProxyScheduleCalendar extends ProxyScheduleNode
{
    private String calObjIdStr;

    @Override
    protected void copyFrom(CopyContextImpl context, CoreNode targetNode) throws CopyException
    {
        super.copyFrom(context, targetNode);

        CoreScheduleCalendarNode coreNode = (CoreScheduleCalendarNode) targetNode;
        calObjIdStr = coreNode.getCalendar();
    }

    @Override
    protected void applyValues(PasteContextImpl context, CoreNode targetNode) throws PasteException
    {
        super.applyValues(context, targetNode);

        CoreScheduleCalendarNode coreNode = (CoreScheduleCalendarNode) targetNode;
        try {
            coreNode.setCalendar(calObjIdStr);
        } catch (CJDataValueException ex) {
            // The rejected value is named in the PasteException; the message of the original
            // exception is dropped.
            throw new PasteException("Invalid calendar \"" + calObjIdStr + '"');
        }
    }

    @Override
    protected String getCloneSource()
    {
        return "/defs/core/scheduleclones/calendar";
    }

    static final String[] xmlElementNames = new String[]{"SCHEDULE-CALENDAR"};

    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    public void toXmlElement(Element baseElem, Element paramElem)
    {
        // baseElem is passed as both arguments, so the superclass output and CALENDAR share one
        // element and paramElem goes unused.
        super.toXmlElement(baseElem, baseElem);
        JDomHelper.addChildWithText(baseElem, "CALENDAR", calObjIdStr);
    }

    public void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException
    {
        super.fromXmlElement(baseElem, baseElem);
        calObjIdStr = JDomHelper.getExpectedChildTextTrim(baseElem, "CALENDAR");
        // Clears every child of baseElem, CALENDAR included, once the value has been read.
        baseElem.removeContent();
    }
}
