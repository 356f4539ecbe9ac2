/*
 * Puts selected controls into a new BasicGroup in a view that supports grouping, as an undoable
 * step when tokenize is true. For each control that is not inside a container, it takes the
 * highest-level entity, so a control that is already grouped brings in its outermost group.
 * Duplicates are dropped, and at least two distinct entities are needed to go on. The new group is
 * then set on each member, registered with the view and announced to observers with
 * GroupStatusChanged.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.GroupFacilitator;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.entities.BasicGroup;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Groupable;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.view.Grouping;
import com.callazo.green.builder.foundation.view.View;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;

public class GroupEntitiesActuator extends ActuatorAbstract {
    public String getTitleResourceKey() {
        return "edit.group";
    }
    public ImageIcon getIcon() {
        return VbImage.GROUP.getIcon();
    }

    /**
     * Descriptor key recorded with the undo token.
     */
    private String descriptorKey = "event-descriptor.group";
    private ModificationObservable modificationObservable;

    public GroupEntitiesActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator) {
        this.modificationObservable = modificationObservable;
        this.undoRedoTokenActuator = undoRedoTokenActuator;
    }

    /**
     * Only passes the observer to the superclass; the observable and the token actuator are not
     * set here.
     */
    public GroupEntitiesActuator(ActuatorFiredObserver observer, boolean isObserverInEventQue) {
        super(observer, isObserverInEventQue);
    }

    /**
     * Records an undo token by default.
     */
    public void actuate(List entities, View view) {
        actuate(entities, view, true);
    }

    public void actuate(List entities, View view, boolean tokenize) {
        if (!(view instanceof Grouping))
            return;

        // Fewer than two entities means nothing happens, not even a snapshot.
        if (entities.size() < 2)
            return;

        Iterator iterator = entities.iterator();

        if (tokenize)
            beforeState = undoRedoTokenActuator.takeSnapshot(view);

        Entity priorEntitiesRealGroup = null;
        List realGroupMembers = new Vector();

        while (iterator.hasNext()) {
            Control control = (Control) iterator.next();

            // We can't group contained controls so watch out for those
            if (control.getContainer() != null)
                continue;

            Entity realGroupable = GroupFacilitator.getHighestLevelEntity(control);

            // The check against the prior entity skips neighbouring controls in the same group
            // cheaply; indexOf catches duplicates that are not adjacent. Example: A and B in group
            // G plus an ungrouped C give members [G, C], so G becomes nested in the new group.
            if (priorEntitiesRealGroup != realGroupable) {
                if (realGroupMembers.indexOf(realGroupable) == -1) {
                    realGroupMembers.add(realGroupable);
                }

                priorEntitiesRealGroup = realGroupable;
            }
        }

        // Two controls from the same existing group give one member, so no new group is made.
        if (!(realGroupMembers.size() > 1))
            return;

        BasicGroup newGroup = new BasicGroup();
        iterator = realGroupMembers.iterator();

        while (iterator.hasNext()) {
            Groupable groupable = (Groupable) iterator.next();
            groupable.setGroup(newGroup);
        }

        // The same Vector that was collected becomes the group's member list.
        newGroup.setGroupables(realGroupMembers);
        ((Grouping) view).addGroup(newGroup);
        ((Grouping) view).refreshSelectedGroups();

        EntityModificationHint hint = new EntityModificationHint();
        hint.addHint(Hint.GroupStatusChanged);

        if (tokenize) {
            afterState = undoRedoTokenActuator.takeSnapshot(view);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, descriptorKey);
        }

        resetToken();

        // Observers hear about the change after the token is recorded, and the notice names the
        // new group's members.
        modificationObservable.notifyChange(newGroup.getGroupables(), view, this, hint);
    }

    /**
     * What a caller supplies to a grouping request: the focused entity, the view and the entities.
     */
    public static interface Interaction {
        public Entity getFocusedEntity();
        public View getView();
        public List getEntities();
    }
}
