/*
 * Offers every schedule group as a selectable option, keyed by group path and labelled with the
 * group's display text, in the order getAllGroupsSorted returns them.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.sched.ScheduleGroupBase;
import com.callazo.green.web.coreaccess.CoreSetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;

import java.util.LinkedHashMap;
import java.util.List;

public class ScheduleGroupSetDefinitionValueBinder implements SetDefinitionValueBinder{
    public ScheduleGroupSetDefinitionValueBinder() {
    }

    /**
     * These configuration accessors hold nothing: getters return null and setters discard their
     * argument, so keys and labels come only from ScheduleGroupBase.
     */
    public NodeAttribute getAttributeForKey() {
        return null;
    }

    public NodeAttribute getAttributeForDisplay() {
        return null;
    }

    public void setAttributeForKey(NodeAttribute attributeForKey) {

    }

    public void setAttributeForDisplay(NodeAttribute attributeForDisplay) {

    }

    public String getAllowedRuleString() {
        return null;
    }

    public void setAllowedRuleString(String allowedRuleString) {

    }

    public LinkedHashMap getElements(SetDefinitionAssociation assoc)
    {
        CoreDataSession session = ((CoreSetDefinitionAssociation)assoc).getNode().getSession();
        ScheduleGroupBase groupsBase = new ScheduleGroupBase(session);
        List<CoreNode> groups = groupsBase.getAllGroupsSorted();

        LinkedHashMap keyValueList = new LinkedHashMap();

        for(CoreNode group: groups)
        {
            // Two groups with the same path would leave a single entry holding the later group's
            // label.
            keyValueList.put(groupsBase.getGroupPath(group), groupsBase.getGroupDisplay(group));
        }
        return keyValueList;
    }
}
