/*
 * Holds the schedule-specific part of a node proxy: the schedule category name, the priority and
 * the transitions, layered over what ProxyBaseNode copies and pastes. copyFrom reads these from a
 * CoreScheduleNode. The XML methods write and read them as CATEGORY, PRIORITY and TRANSITION
 * elements. create and applyValues rebuild the schedule under the parent's schedules node.
 * Transitions travel as one flat list of strings, a time followed by a value reference for each
 * transition, and the static helpers share that layout; a schedule with no transitions is held as
 * null rather than an empty list.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.sched.ScheduleCategory;
import com.callazo.green.core.sched.ScheduleUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public abstract class ProxyScheduleNode extends ProxyBaseNode
{
    /**
     * Example: two transitions are held as [time0, ref0, time1, ref1]; a transition without a
     * definition has null in its reference slot.
     */
    private List transitions;
    private int priority;
    private String categoryName;

    public int getTreeType()
    {
        return 0;
    }

    protected void copyFrom(CopyContextImpl context, CoreNode targetNode) throws CopyException
    {
        super.copyFrom(context, targetNode);
        CoreScheduleNode schedNode = (CoreScheduleNode)targetNode;
        try
        {
            categoryName = schedNode.getCategoryNode().getReferenceName();
            // Passes this proxy, the category node and its name to context.ensure under the
            // "scheduleCategory" key. A schedule whose category cannot be found ends the copy with
            // an unchecked CJRuntimeException rather than a CopyException.
            context.ensure(this, schedNode.getCategoryNode(), "scheduleCategory", categoryName);
        }
        catch(CoreNotFoundException ex)
        {
            throw new CJRuntimeException("Cannot find schedule category for " + schedNode);
        }
        priority = schedNode.getIntAttribute(CoreNode.PRIORITY);
        transitions = copyTransitions(schedNode.getTransitionNodes());
    }

    protected CoreNode create(PasteContextImpl context, CoreNode parentNode, String newRef) throws PasteException
    {
        CoreNode schedules = null;
        try
        {
            // New schedules are always created under the parent's schedules node, not the parent
            // itself. true is passed to getSchedulesNode, and a CoreNotFoundException is reported
            // as a PasteException naming the parent's path.
            schedules = ScheduleUtility.getSchedulesNode(parentNode, true);
        }
        catch(CoreNotFoundException ex)
        {
            throw new PasteException("Cannot create schedules at " + parentNode.getFullPath() + ex.getMessage());
        }

        return super.create(context, schedules, newRef);
    }

    protected void applyValues(PasteContextImpl context, CoreNode targetNode) throws PasteException
    {
        super.applyValues(context, targetNode);
        ScheduleCategory cat = null;
        try
        {
            // The category is looked up by name in the target session, so a category that does not
            // exist there stops the paste; the message names the grandparent of the new node.
            cat = new ScheduleCategory(targetNode.getSession(), categoryName);
        }
        catch(CJException ex)
        {
            throw new PasteException("Cannot add schedule at " + targetNode.getParent().getParent().getFullPath()
                                                             + " because schedule category \"" + categoryName + "\" does not exist.");
        }

        CoreScheduleNode schedNode = (CoreScheduleNode)targetNode;
        // The definition attribute points at the category's base node. The same category object
        // resolves the transition value references below.
        schedNode.setCoreNodeAttribute(CoreNode.DEFINITION, cat.getBaseNode());
        schedNode.setIntAttribute(CoreNode.PRIORITY, priority);

        // transitions are stored as (time, value reference) pairs; null when there are none
        for (int i = 0; transitions != null && i < transitions.size(); i++)
        {
            // The index moves by two per pair: the loop header adds one, and the i++ after a
            // successful insert adds the other. Example: for [t0, r0, t1, r1], i reads slots 0 and
            // 1, becomes 2, then reads slots 2 and 3.
            String time = (String)transitions.get(i);
            String valueRef = (String)transitions.get(i+1);

            try
            {
                CJTimeContent tc = new CJTimeContent();
                tc.parse(time);
                CoreNode valueNode = cat.getAllowedValueRefNode(valueRef);
                schedNode.insertTransitionNode(valueNode, tc);
                i++;
            }
            catch(CJDataValueException ex)
            {
                throw new PasteException("Invalid schedule time value \"" + time + "\": " + ex);
            }
            catch(CoreNotFoundException ex)
            {
                throw new PasteException("Bad schedule transition data: " + ex);
            }
        }
    }

    public  void toXmlElement(Element baseElem, Element paramElem) {
        super.toXmlElement(baseElem, baseElem);
        JDomHelper.addChildWithText(baseElem, "CATEGORY", categoryName);
        JDomHelper.addChildWithText(baseElem, "PRIORITY", String.valueOf(priority));
        toXmlTransitions(baseElem, transitions);
    }

    public void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException {
        super.fromXmlElement(baseElem, baseElem);
        categoryName = JDomHelper.getExpectedChildTextTrim(baseElem, "CATEGORY");
        // When the PRIORITY text comes back null, the priority is left as it was, which is 0 for a
        // newly built proxy. Text that is not an integer fails the whole read.
        String priorityText = JDomHelper.getExpectedChildTextTrim(baseElem, "PRIORITY");
        if (priorityText != null)
        {
            try
            {
                priority = Integer.parseInt(priorityText);
            }
            catch(NumberFormatException e)
            {
                throw new XMLInputException("body of PRIORITY tag must be an integer, was: " + priorityText);
            }
        }

        transitions = fromXmlTransitions(baseElem);
    }    

    public static List copyTransitions(List transitionNodes)
    {
        // Returns null, not an empty list, for a schedule without transitions; applyValues and
        // toXmlTransitions test for that null.
        if (transitionNodes.isEmpty()) return null;
        
        List transitions = new ArrayList(transitionNodes.size()*2);

        for (int i = 0; i < transitionNodes.size(); i++)
        {
            CoreTimeNode n = (CoreTimeNode)transitionNodes.get(i);

            String time = n.getValueString();
            CoreNode def = null;
            try
            {
                // A time node without a definition attribute keeps its slot as a null reference,
                // so the time and reference pairs stay aligned.
                def = n.getCoreNodeAttribute(CoreNode.DEFINITION);
            }
            catch(CoreNotFoundException ignored)
            {
            }
            transitions.add(time);
            transitions.add(def == null ? null : def.getReferenceName());
        }

        return transitions;
    }

    public static void applyTransitions(ScheduleCategory cat, CoreNode parent, List transitions) throws PasteException
    {
        // Expects a non-null list of even length and reads two entries per pass. Unlike
        // applyValues, it inserts through the static CoreScheduleNode helper on the given parent.
        for (int i = 0; i < transitions.size(); )
        {
            String time = (String)transitions.get(i++);
            String valueRef = (String)transitions.get(i++);

            try
            {
                CJTimeContent tc = new CJTimeContent();
                tc.parse(time);
                CoreNode valueNode = cat.getAllowedValueRefNode(valueRef);
                CoreScheduleNode.insertTransitionNodeIntoSchedule(parent, valueNode, tc);
            }
            catch(CJDataValueException ex)
            {
                throw new PasteException("Invalid schedule time value \"" + time + "\": " + ex);
            }
            catch(CoreNotFoundException ex)
            {
                throw new PasteException("Bad schedule transition data: " + ex);
            }
        }
    }

    public static void toXmlTransitions(Element baseElem, List transitions)
    {
        if (transitions != null)
        {
            for (int i = 0; i < transitions.size(); i+=2)
            {
                String time = (String)transitions.get(i);
                String valueRef = (String)transitions.get(i+1);

                Element transition = JDomHelper.addChild(baseElem, "TRANSITION");
                JDomHelper.addChildWithText(transition, "TIME", time);
                // A null reference produces a TRANSITION with TIME only. fromXmlTransitions reads
                // the missing VALUE back as null, so the pair survives the round trip.
                if (valueRef != null)
                    JDomHelper.addChildWithText(transition, "VALUE", valueRef);
            }
        }
    }

    public static List fromXmlTransitions(Element baseElem)
    {
        List transitionElems = baseElem.getChildren("TRANSITION");
        // No TRANSITION children yields null, matching what copyTransitions returns for a schedule
        // without transitions.
        if (transitionElems.isEmpty()) return null;

        List transitions = new ArrayList(transitionElems.size()*2);

        for (Iterator iterator = transitionElems.iterator(); iterator.hasNext();)
        {
            Element element = (Element) iterator.next();
            
            String time = element.getChildTextTrim("TIME");
            String valueRef = element.getChildTextTrim("VALUE");

            transitions.add(time);
            transitions.add(valueRef);
        }

        return transitions;
    }
}
