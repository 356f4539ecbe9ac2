/*
 * Deletes a list of controls from a view as one undoable step. delete takes a snapshot of the
 * view, then removes each control through the static, mutually recursive removeEntity helpers,
 * which collect every removed entity into one shared list. After that it drops those entities from
 * the selection, notifies observers, can select a neighbouring control, takes a second snapshot
 * and hands both snapshots to the token actuator. The neighbour is looked up while the last
 * control is still in the view, because the z-order search needs that control's index.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.ContainerFacility;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.entities.ControlContainer;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Group;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.undoredo.UndoRedoToken;
import com.callazo.green.builder.foundation.view.Grouping;
import com.callazo.green.builder.foundation.view.View;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class GraphicDeleteActuator
        extends ActuatorAbstract
        implements DeleteActuator {
    private ModificationObservable modificationObservable;
    /**
     * Built once in the constructor with only LocationChanged, and passed with every delete token.
     */
    private EntityModificationHint hint;

    /**
     * Only used when delete is called with selectNext true.
     */
    private SelectActuator selectActuator = null;

    /**
     * Leaves every field null, so callers must use the public constructor.
     */
    @SuppressWarnings("unused")
    private GraphicDeleteActuator() {
    }

    /**
     * The token actuator goes into the inherited field that delete uses for its snapshots and
     * tokens.
     */
    public GraphicDeleteActuator(ModificationObservable modificationObservable, SelectActuator selectActuator, TokenActuator undoRedoTokenActuator) {
        this.modificationObservable = modificationObservable;
        this.selectActuator = selectActuator;

        hint = new EntityModificationHint();
        hint.addHint(Hint.LocationChanged);

        this.undoRedoTokenActuator = undoRedoTokenActuator;
    }

    /**
     * Every element of entities must be a Control, or the cast inside the loop throws; removedBy
     * is passed unchanged to notifyRemoval.
     */
    public void delete(List entities, View view, Object removedBy, boolean selectNext) {
        List removedEntities = new Vector();
        Iterator iterator = entities.iterator();
        Control nextControl = null;

        // Taken before anything is removed, so the token can restore the view to its state before
        // the delete.
        beforeState = undoRedoTokenActuator.takeSnapshot(view);

        // Delete
        while (iterator.hasNext()) {
            Control control = (Control) iterator.next();

            // Only the last control in iteration order chooses the next selection, and it does so
            // before its own removal so that indexOf still finds it.
            if (!iterator.hasNext())
                nextControl = getNextControl(control, entities, view);

            removeEntity(control, view, removedBy, removedEntities);
        }

        // An empty input list, or one that removes nothing, gives no selection change, no
        // notification and no undo token.
        if (removedEntities.size() > 0) {
            // The list also holds contained controls removed along with their containers, so they
            // leave the selection too.
            view.removeSelection(removedEntities);
            modificationObservable.notifyRemoval(removedEntities, view, removedBy);

            if (selectNext)
                selectNextControl(nextControl, view, removedEntities);

            afterState = undoRedoTokenActuator.takeSnapshot(view);

            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, UndoRedoToken.TYPE_DELETE, "event-descriptor.delete");

            resetToken();
        }
    }

    /** @param removedControls must be a List of Control */
    private void selectNextControl(Control nextControl, View view, List removedControls) {
        // If the chosen neighbour was itself removed (for example as part of a deleted container),
        // the first control left in the view is used instead, or null when the view is now empty.
        if (removedControls.contains(nextControl))
            if (view.getControls().size() > 0)
                nextControl = view.getControls().get(0);
            else
                nextControl = null;

        selectActuator.selectControl(nextControl, view, false);
    }

    /** Removes entity, its contained entities and group members, and its group once that group is empty
     * @param entity
     * @param view
     * @param removedBy
     * @param removedEntities
     */
    public static void removeEntity(Entity entity, View view, Object removedBy, List removedEntities) {
        // The entity is detached from its group first; if that leaves the group empty, the group
        // is removed recursively through the same method.
        Group group = entity.getGroup();

        if (group != null) {
            group.getGroupables().remove(entity);

            if (group.getGroupables().size() == 0) {
                removeEntity(group, view, removedBy, removedEntities);
            }
        }

        // Children of a container are removed before the container itself.
        if (entity instanceof ControlContainer) {
            removeContainedEntities((ControlContainer) entity, view, removedBy, removedEntities);
        }

        // Groups are never added to removedEntities or passed to view.remove; they leave the view
        // only through removeGroup on a Grouping view.
        if (entity instanceof Group) {
            removeGroupAndItsMembers((Group) entity, view, removedBy, removedEntities);
        } else {
            removedEntities.add(entity);
            view.remove(entity);
        }
    }

    /**
     * Each contained control goes through removeEntity, so its own group and children are handled
     * as well.
     */
    private static void removeContainedEntities(ControlContainer controlContainer, View view, Object removedBy, List removedEntities) {
        for (Iterator iterator = controlContainer.containedControls().iterator(); iterator.hasNext();) {
            Entity entity = (Entity) iterator.next();
            removeEntity(entity, view, removedBy, removedEntities);
        }

        // Clearing afterwards leaves the container with no references to the removed children.
        controlContainer.containedControls().clear();
    }

    /**
     * The loop always reads index 0 because each removeEntity call takes that member out of
     * groupables, so the list shrinks. In a view that is not a Grouping, nothing is removed.
     */
    private static void removeGroupAndItsMembers(Group group, View view, Object removedBy, List removedEntities) {
        if (view instanceof Grouping) {
            while (group.getGroupables().size() > 0) {
                Entity entity = (Entity) group.getGroupables().get(0);
                removeEntity(entity, view, removedBy, removedEntities);
            }
            ((Grouping) view).removeGroup(group);
        }
    }


    /**
     * A container of the deleted control wins as long as that container is not being deleted too.
     * Otherwise the method looks for an editable control at lower z-order indices first, then at
     * higher ones. It returns null when the view holds one control or none.
     */
    private Control getNextControl(Control controlBeingDeleted, List entitiesToDelete, View view) {
        // Deal with containers
        ControlContainer container = ContainerFacility.getHighestLevelContainer(controlBeingDeleted);
        if (container != null) {
            if (!entitiesToDelete.contains(container))
                return ContainerFacility.getHighestLevelContainer(controlBeingDeleted);
        }

        // Return control above or below, if any
        List entitiesInZOrder = view.getControls();
        Control nextControl = null;

        if (entitiesInZOrder.size() > 1) {
            int indexOfControl;

            // Get neighbor
            if (entitiesInZOrder.size() > 0) {
                indexOfControl = entitiesInZOrder.indexOf(controlBeingDeleted);
                nextControl = findControlAbove(indexOfControl, entitiesInZOrder, view);

                if (nextControl == null) {
                    nextControl = findControlBelow(indexOfControl, entitiesInZOrder, view);
                }
            }

            return nextControl;
        }

        return null;
    }

    /**
     * The scan starts at the end of the list, so it returns the editable control farthest from the
     * deleted one. Example: for [A,B,C,D,E] with B deleted and A not editable, it returns E, not
     * C.
     */
    private Control findControlBelow(int indexOfControl, List entitiesInZOrder, View view) {
        for (int x = entitiesInZOrder.size() - 1; x > indexOfControl; x--) {
            Control control = (Control) entitiesInZOrder.get(x);
            if (view.canEdit(control))
                return control;
        }

        return null;
    }

    /**
     * The scan walks down from the nearest lower index. Example: for [A,B,C,D] with C deleted and
     * B not editable, it returns A.
     */
    private Control findControlAbove(int indexOfControl, List entitiesInZOrder, View view) {
        for (int x = indexOfControl - 1; x >= 0; x--) {
            Control control = (Control) entitiesInZOrder.get(x);
            if (view.canEdit(control))
                return control;
        }

        return null;
    }
}
