/*
 * Static helpers that walk the nesting of groups in two directions. Upward, an entity is followed
 * through successive getGroup links to its outermost group. Downward, a group's groupables are
 * descended recursively, collecting every member that is not itself a group. The climb and the
 * descent combine to find everything grouped with a control. No state is kept between calls; each
 * public method builds a new Vector unless the caller supplies the list.
 */
package com.callazo.green.builder.foundation;

import com.callazo.green.builder.foundation.entities.ControlContainer;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.Group;
import com.callazo.green.builder.foundation.entities.Groupable;
import com.callazo.green.builder.foundation.entities.controls.Control;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class GroupFacilitator {
    //--------------------------------------------------------------------------------------------
    // Methods
    //--------------------------------------------------------------------------------------------

    public static List getGroupedCluster(Control singleControl) {
        // The result always starts with the control itself, even when it belongs to no group.
        List entities = new Vector();
        getGroupedCluster(singleControl, entities);
        return entities;
    }

    /**
     * The control is added before the descent, so the contains check in addSubControls keeps it
     * from appearing twice. Group objects themselves are never added, only their non-group
     * members.
     */
    public static void getGroupedCluster(Control singleControl, List entities) {
        entities.add(singleControl);

        if (singleControl.getGroup() == null) {
            return;
        }

        // the control is in a group, let's get the highest one
        Group topGroup = getHighestLevelGroup(singleControl);

        // hit every subgroup and collect every control
        addSubControls(topGroup, entities);

    }

    /**
     * Returns the distinct highest level groups of the controls passed in.
     * A control that is not in a group contributes no group.
     */
    public static List<Group> getHighestLevelGroups(List<Control> controls) {
        List<Group> groups = new Vector<Group>();

        // Controls that share an outermost group yield it once; the contains check deduplicates by
        // equals.
        for (Control control : controls) {
            Group group = getHighestLevelGroup(control);
            if (group != null && !groups.contains(group))
                groups.add(group);
        }
        return groups;
    }

    private static Group getHighestLevelGroup(Control control) {
        if (control.getGroup() != null)
            return getHighestLevelGroup(control.getGroup());
        else return null;
    }

    /**
     * Entities that are neither a Group nor a Control give null, as does a control with no group
     * and no container.
     */
    public static Group getTopLevelGroup(Entity entity) {
        Group topGroup = null;
        if (entity instanceof Group)
            topGroup = getHighestLevelGroup((Group) entity);
        else if (entity instanceof Control)
            topGroup = getTopLevelGroup((Control) entity);

        return topGroup;
    }

    /**
     * A control with no group of its own takes the top group of its container, which may itself be
     * a control, so the lookup can climb through several containers. Example: a control with no
     * group inside a container whose group G1 sits in G2 gives G2.
     */
    private static Group getTopLevelGroup(Control control) {
        Group topGroup = null;

        if (control.getGroup() != null) {
            topGroup = getHighestLevelGroup(control.getGroup());
        } else if (control.getContainer() != null) {

            topGroup = getTopLevelGroup(control.getContainer());
        }
        return topGroup;

    }

    /**
     * Returns the group itself when it has no parent; otherwise climbs until the parent link is
     * null.
     */
    private static Group getHighestLevelGroup(Group group) {
        Group tmp = group;
        while (tmp.getGroup() != null)
            tmp = tmp.getGroup();

        return tmp;
    }

    /**
     * Controls reachable from more than one of the groups are added once per group, since each
     * group is collected into its own fresh list.
     */
    public static List<Control> getGroupedControls(List<Group> groups) {
        List<Control> grouped = new Vector<Control>();
        for (Group group : groups) {
            grouped.addAll(getGroupedControls(group));
        }
        return grouped;
    }

    /**
     * get all the related controls, meaning those that belong to this group and those within a container that belongs to
     * this group
     */
    public static List<Control> getAllRelatedControls(Group group) {
        List<Control> grouped = new Vector<Control>();
        addSubControls(group, grouped, true);
        return grouped;
    }

    public static List<Control> getGroupedControls(Group group) {
        List<Control> grouped = new Vector<Control>();
        addSubControls(group, grouped);
        return grouped;
    }

    /**
     * An ungrouped entity stands for itself; grouped entities are replaced by their outermost
     * group, and indexOf keeps each result once.
     */
    public static List getHighestLevelEntities(List entities) {
        List highest = new Vector();

        for (Object entityObject : entities) {
            Entity entity = (Entity) entityObject;
            Entity highestLevelEntity = getHighestLevelEntity(entity);
            if (highest.indexOf(highestLevelEntity) == -1)
                highest.add(highestLevelEntity);
        }
        return highest;
    }

    /**
     * Repeats the same climb as the Group version of getHighestLevelGroup, but starts from the
     * entity's parent, so an ungrouped entity is returned unchanged.
     */
    public static Entity getHighestLevelEntity(Entity entity) {
        if (entity.getGroup() == null)
            return entity;

        Group tmp = entity.getGroup();
        while (tmp.getGroup() != null)
            tmp = tmp.getGroup();

        return tmp;
    }

    private static void addSubControls(Group group, List controls) {
        addSubControls(group, controls, false);
    }

    /**
     * Recursively traverses the groupable group and collects the controls
     */
    private static void addSubControls(Group group, List controls, boolean gatherControlsInContainers) {
        // Nested groups are handled depth-first by recursion, so members appear in the order the
        // groupables list them.
        for (Object groupable : group.getGroupables()) {
            Groupable subEntity = (Groupable) groupable;
            if (subEntity instanceof Group)
                addSubControls((Group) subEntity, controls, gatherControlsInContainers);
            else {
                // The contains check stops a member from being added twice. The containedControls
                // of a ControlContainer are only added when this check first admits the container
                // itself.
                if (!controls.contains(subEntity)) {
                    controls.add(subEntity);
                    if (gatherControlsInContainers && subEntity instanceof ControlContainer)
                        controls.addAll(((ControlContainer) subEntity).containedControls());
                }
            }
        }

    }


}
