/*
 * Carries an area's schedule references, ignore-schedules flag, view files, default views and
 * semantic tags through copy, paste and XML, on top of the reference name, notations and display
 * names that ProxyBaseNode already handles. copyFrom reads these fields from a core node.
 * applyValues writes them onto the node that create clones from getCloneSource. The two XML
 * methods write them into, and read them back from, the parameters element the base class passes
 * in. Each override calls its super method first, so the base fields are handled before the area
 * fields.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.sched.ScheduleUtility;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class ProxyAreaNode extends ProxyBaseNode
{
    private List scheduleAssociations;
    private boolean ignoreSchedulesAbove;
    private List viewFiles;
    private List defaultViews;
    private String semanticTags;

    public int getTreeType()
    {
        return 1;
    }

    @Override
    protected void copyFrom(CopyContextImpl context, CoreNode targetNode) throws CopyException
    {
        super.copyFrom(context, targetNode);
        // Whatever list ProxyScheduleGroup returns is kept as is; applyValues and toXmlElement
        // both skip it when it is null.
        scheduleAssociations = ProxyScheduleGroup.getScheduleAssociations(context, this, targetNode);
        // The flag is read only when the copy rules include SCHEDULES_RULE; otherwise it keeps its
        // current value, false for a new proxy.
        if (context.hasAssociationRule(CopyRules.SCHEDULES_RULE))
            ignoreSchedulesAbove = ScheduleUtility.isMarkedForIgnore(targetNode);
        viewFiles = ViewFile.copyList(context, this, targetNode);
        defaultViews = DefaultViewStruct.copyList(context, this, targetNode);
        semanticTags = new SemanticsHelper().extractSemantics(targetNode);
    }

    @Override
    protected void applyValues(PasteContextImpl context, CoreNode targetNode) throws PasteException
    {
        super.applyValues(context, targetNode);
        if (scheduleAssociations != null)
            ProxyScheduleGroup.applyScheduleAssociations(context, targetNode, scheduleAssociations);
        // Runs unconditionally, unlike the schedule step above, so the pasted node always receives
        // the flag, false included.
        ScheduleUtility.setIgnoreTree(targetNode, ignoreSchedulesAbove);
        ViewFile.pasteList(context, targetNode, viewFiles);
        DefaultViewStruct.pasteList(context, targetNode, defaultViews);
        new SemanticsHelper().applySemantics(context, targetNode, semanticTags);
    }

    @Override
    protected String getCloneSource()
    {
        // Path of the node that ProxyBaseNode.create looks up in the session and clones to make
        // each new area.
        return "/defs/core/new_area";
    }

/*
=========================================================================================
    XML import and export
=========================================================================================
*/
    static final String[] xmlElementNames = { "AREA" };

    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    public void toXmlElement(Element baseElem, Element paramElem)
    {
        super.toXmlElement(baseElem, paramElem);
        if (scheduleAssociations != null)
        {
            // Only each association's target is written, as one SCHEDULE-REFERENCE element per
            // association.
            for (Object scheduleAssociation : scheduleAssociations)
            {
                ProxyAssociation assoc = (ProxyAssociation) scheduleAssociation;
                JDomHelper.addChildWithText(paramElem, "SCHEDULE-REFERENCE", assoc.getTarget());
            }
        }
        // The flag becomes an empty marker element that appears only when true; fromXmlElement
        // reads its presence back.
        if (ignoreSchedulesAbove)
            JDomHelper.addChild(paramElem, "IGNORE-SCHEDULES-ABOVE");
        if (semanticTags != null)
            JDomHelper.addChildWithText(paramElem, "SEMANTICS", semanticTags);
        ViewFile.toXmlElement(paramElem, viewFiles);
        DefaultViewStruct.toXmlElement(paramElem, defaultViews);
    }

    public void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException
    {
        super.fromXmlElement(baseElem, paramElem);
        // With no parameters element, for example when the base class detached an empty one on
        // export, the area fields keep their defaults.
        if (paramElem != null)
        {
            List schedAssocList = paramElem.getChildren("SCHEDULE-REFERENCE");
            // No SCHEDULE-REFERENCE elements leaves scheduleAssociations null, so applyValues
            // skips the schedule step.
            if (!schedAssocList.isEmpty())
            {
                scheduleAssociations = new ArrayList(schedAssocList.size());
                for (Object aSchedAssocList : schedAssocList)
                {
                    Element el = (Element) aSchedAssocList;
                    // Built from the trimmed element text, the same value toXmlElement wrote from
                    // getTarget.
                    ProxyAssociation assoc = new ProxyAssociation(el.getTextTrim());
                    scheduleAssociations.add(assoc);
                }
            }
            // Presence alone sets the flag; any text inside the element is ignored.
            ignoreSchedulesAbove = paramElem.getChild("IGNORE-SCHEDULES-ABOVE") != null;
            Element semantics = paramElem.getChild("SEMANTICS");
            if (semantics != null) semanticTags = semantics.getTextTrim();
            viewFiles = ViewFile.fromXmlElement(paramElem);
            defaultViews = DefaultViewStruct.fromXmlElement(paramElem);
        }
    }

}
