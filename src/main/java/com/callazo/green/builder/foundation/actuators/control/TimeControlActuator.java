/*
 * Turns edits to a time control into undoable changes. Each setter compares the incoming value
 * with the current one and returns when they match. On a change it snapshots before and after the
 * mutation, re-renders the preview in between for visible changes, hands the pair to the undo/redo
 * token actuator, and then notifies the modification observable with the inherited hint.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.TimeControl;
import com.callazo.green.builder.foundation.view.View;

public class TimeControlActuator extends GraphicControlActuator {
    
    public TimeControlActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator) { 
        super(modificationObservable, undoRedoTokenActuator);
    }
    
    public void setProperty( String value, TimeControl targetEntity, Object modifyingObject, View view ) {
        // A null value throws NullPointerException at this check. The property change is not
        // rendered, so the after snapshot follows setProperty directly.
        if (!value.equals(targetEntity.getProperty())) {
            super.beforeState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);

            targetEntity.setProperty(value);

            super.afterState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        } 
    }
    
    public void setEditable(boolean value, TimeControl targetEntity, Object modifyingObject, View view) {
        if (value != targetEntity.isEditable()) {
            super.beforeState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);

            targetEntity.setEditable(value);

            // The preview is redrawn before the after snapshot, so the recorded state includes the
            // new editable setting.
            targetEntity.renderPreview(view);
            super.afterState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        } 
    }

    public void setDisplayFormat(int value, TimeControl targetEntity, Object modifyingObject, View view) {
        // The display format is an int compared by value. The method stores whatever code it is
        // given without checking it, and only a different number produces an undo step.
        if (value != targetEntity.getDisplayFormat()) {
            super.beforeState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);

            targetEntity.setDisplayFormat(value);

            // Rendering the new format comes before the after snapshot, keeping the recorded after
            // state in step with the preview.
            targetEntity.renderPreview(view);
            super.afterState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        }
    }

}
