/*
 * Adds a new control to a Bacview view when a drag ends in a legal drop, and records the addition
 * as an undoable step. The control instance comes from the librarian registered for the view's
 * class. The before snapshot is taken from the screen state the drag helper saved before the drag,
 * and the after snapshot from the view's active screen once the control is placed.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.ActuatorAbstract;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlLibrarianDirector;
import com.callazo.green.builder.foundation.view.DragHelper;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewDragHelper;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;

import java.awt.Point;

public class AddBacviewControlActuator extends ActuatorAbstract{
    private String descriptorKey = "event-descriptor.add-control";
    private ControlLibrarianDirector controlLibrarianDirector;
    protected ModificationObservable modificationObservable;
    /**
     * Built once in the constructor, holding EntityAdded, and shared by every add call.
     */
    protected EntityModificationHint hint;

    public AddBacviewControlActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator, ControlLibrarianDirector controlLibrarianDirector) {

        this.controlLibrarianDirector = controlLibrarianDirector;
        this.modificationObservable = modificationObservable;
        hint = new EntityModificationHint();
        hint.addHint(Hint.EntityAdded);
        this.undoRedoTokenActuator = undoRedoTokenActuator;
    }

    public Control add(Class  controlClass, View view, DragHelper dragHelper, Object caller, Point relativePoint){
        Control newControl;
        // An illegal drop returns null, with no control created and no snapshot taken.
        if (dragHelper.isLegalDrop()){
            newControl = controlLibrarianDirector.getControlLibrarian(view.getClass()).getControlInstance(controlClass);
            // Assumes a BacviewDragHelper and a BacviewView; any other types fail these casts.
            beforeState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewDragHelper)dragHelper).getPriorScreenState());
            // Observers hear of the creation before the view accepts the control, so they are
            // notified even when addControl then declines it and null is returned.
            modificationObservable.notifyCreation(newControl, view, this);

            if (((BacviewView)view).addControl(newControl, dragHelper, relativePoint)){
                afterState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView)view).getActiveScreen());
                // Token type 0 goes through the typed overload, so whether the step is registered
                // depends on the view's undo/redo flag.
                undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
                return newControl;
            }
        }

        return null;
    }
}
