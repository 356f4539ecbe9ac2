/*
 * Dissolves the outermost group that holds an entity, in a view that supports grouping, and
 * records this as one undoable step. The actuate method finds the top group and snapshots the
 * view. It then detaches each member from the group, removes the group from the view and snapshots
 * the view again. Both snapshots go to the token actuator, and observers are then notified with
 * the former members and a group-status hint.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Group;
import com.callazo.green.builder.foundation.entities.Groupable;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.view.Grouping;
import com.callazo.green.builder.foundation.view.View;

import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;

public class UngroupEntitiesActuator extends ActuatorAbstract {
    private ModificationObservable modificationObservable;

    public String getTitleResourceKey() {
        return "edit.ungroup";
    }

    public ImageIcon getIcon() {
        return VbImage.UNGROUP.getIcon();
    }

    private String descriptorKey = "event-descriptor.ungroup";

    public UngroupEntitiesActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator) {
        this.modificationObservable = modificationObservable;
        this.undoRedoTokenActuator = undoRedoTokenActuator;
    }

    /**
     * Passes the observer straight to the base class and assigns no collaborators of its own.
     */
    public UngroupEntitiesActuator(ActuatorFiredObserver observer, boolean isObserverInEventQue){
        super(observer, isObserverInEventQue);
    }

    public void actuate(Entity entity, View view) {
        // Does nothing, silently, for views that cannot hold groups or for entities outside any
        // group.
        if (!(view instanceof Grouping)) return;
        if (entity.getGroup() == null)  return;

        // walk up to the outermost group
        Group group;
        // The loop has an empty body. For example, an entity in group A, nested in B, nested in C,
        // ends with group set to C, because C.getGroup() is null.
        for (group = entity.getGroup(); group.getGroup() != null; group = group.getGroup()){
        }

        beforeState = undoRedoTokenActuator.takeSnapshot(view);
        // The member list is read before the members are detached, for use in the notification at
        // the end.
        List oldGroupMembers = group.getGroupables();

        clearGroup(group);
        ((Grouping)view).removeGroup(group);
        ((Grouping)view).refreshSelectedGroups();
        
        EntityModificationHint hint = new EntityModificationHint();
        hint.addHint(Hint.GroupStatusChanged);
        afterState = undoRedoTokenActuator.takeSnapshot(view);
        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, descriptorKey);
        resetToken();

        modificationObservable.notifyChange(oldGroupMembers, view, this, hint);
    }

    private void clearGroup(Group group){
        for ( Iterator members = group.getGroupables().iterator(); members.hasNext(); ){
            Groupable groupable = (Groupable)members.next();
            groupable.setGroup(null);
        }
    }

    public interface Interaction{
        Entity getFocusedEntity();
        View getView();
    }
}
