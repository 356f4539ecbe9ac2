package com.callazo.viewbuilder.touchview.foundation.view.actuators;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.ActuatorAbstract;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.undoredo.UndoRedoToken;
import com.callazo.green.builder.foundation.view.DragHelper;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;

/**
 * This actuator can be used to add any type of control to a view. All that is needed is to
 * pass in the control you wish to add along with the view, drag helper and caller and it will add it to the view
 * and register it with the undo redo manager.
 */
public class AddTouchViewControlActuator extends ActuatorAbstract {
    private String descriptorKey = "event-descriptor.add-control";

    protected EntityModificationHint hint;
    protected ModificationObservable modificationObservable;

    public AddTouchViewControlActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator) {
        this.modificationObservable = modificationObservable;
        hint = new EntityModificationHint();
        hint.addHint(Hint.EntityAdded);
        this.undoRedoTokenActuator = undoRedoTokenActuator;
    }


    /**
     * Returns the added control, or null when the drop is illegal or the view rejects the control;
     * in both null cases no undo entry is recorded. The view must be a TouchViewAdapter or the
     * cast throws.
     */
    public Control add(TouchViewControlAdapter newControlAdapter, View view , DragHelper dragHelper, Object caller) {

        if (dragHelper.isLegalDrop()) {
            // The snapshot is taken before addControl so that undo restores the view as it was
            // without the new control.
            beforeState = undoRedoTokenActuator.takeSnapshot(view, view.getSnapshotObjects());
            TouchViewAdapter touchViewAdapter = (TouchViewAdapter) view;
            boolean added = touchViewAdapter.addControl(newControlAdapter, dragHelper.getOffsetDropLocation());
            if (added) {
                view.selectControl(newControlAdapter, true);
                // Taken after selection, so the redo state includes the new control as selected.
                afterState = undoRedoTokenActuator.takeSnapshot(view, view.getSnapshotObjects());
                modificationObservable.notifyCreation(newControlAdapter, view, this);
                // Registered last, after observers have been told of the creation, so the undo
                // step covers the complete add.
                undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, UndoRedoToken.TYPE_ADD, descriptorKey);
                return newControlAdapter;
            }
        }
        return null;
    }
}
