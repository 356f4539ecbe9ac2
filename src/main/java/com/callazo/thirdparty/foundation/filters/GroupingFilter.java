/*
 * Adds to the base filter a rule that can reject objects that belong to a group, checked before
 * the inherited rules run. The flag also takes part in equality and in the text form.
 */
package com.callazo.thirdparty.foundation.filters;

import com.callazo.thirdparty.foundation.DiscoveredObject;
import com.callazo.thirdparty.foundation.GroupLord;
import com.callazo.thirdparty.foundation.VisibilityLord;

public class GroupingFilter extends BasicFilter {
    /**
     * Queried on every match call while the flag is on, to decide whether an object counts as
     * grouped.
     */
    private GroupLord groupLord;
    // Grouped objects are hidden unless this is turned off; the serializer reads it back from the stored filter.
    private boolean showOnlyUngroupedObjects = true;

    public GroupingFilter(GroupLord groupLord){
        this.groupLord = groupLord;
    }

    public boolean isShowOnlyUngroupedObjects() {
        return showOnlyUngroupedObjects;
    }

    public void setShowOnlyUngroupedObjects(boolean showOnlyUngroupedObjects) {
        this.showOnlyUngroupedObjects = showOnlyUngroupedObjects;
    }

    @Override
    public boolean matches(DiscoveredObject discoveredObject, VisibilityLord visibilityLord) {
        // The group lookup is skipped when the flag is off, so every object falls through to the
        // inherited rules. With the flag on, a grouped object is rejected whatever those rules
        // would say.
        if (showOnlyUngroupedObjects){
            if (groupLord.isInGroup(discoveredObject)){
                return false;
            }
        }

        return super.matches(discoveredObject, visibilityLord);
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when both are grouping filters with the same flag and the inherited
        // comparison also succeeds.
        if (!(obj instanceof GroupingFilter)){
            return false;
        }
        GroupingFilter other = (GroupingFilter)obj;
        if (showOnlyUngroupedObjects != other.showOnlyUngroupedObjects){
            return false;
        }

        return super.equals(obj);
    }

    @Override
    public String toString() {
        return super.toString() + " showOnlyUngroupedObjects=" + showOnlyUngroupedObjects;

    }
}
