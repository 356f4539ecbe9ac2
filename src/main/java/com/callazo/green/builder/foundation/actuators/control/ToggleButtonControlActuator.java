/*
 * Records edits to a toggle button control as undoable changes: its bound property, its editable
 * flag and the image for each of its states, the images being set by name. Every setter checks
 * whether the value differs from the current one and does nothing when it does not. A change is
 * bracketed by two snapshots stored in fields inherited from GraphicControlActuator, passed to the
 * undo/redo token actuator with the inherited hint and descriptor key, and then reported to the
 * modification observable. Only setEditable and setUpImage re-render the preview between the
 * change and the after snapshot.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.ToggleButtonControl;
import com.callazo.green.builder.foundation.view.View;

public class ToggleButtonControlActuator extends GraphicControlActuator {
    
    public ToggleButtonControlActuator(ModificationObservable modificationObservable, 
            TokenActuator undoRedoTokenActuator) {
        super(modificationObservable, undoRedoTokenActuator); 
    }

    public void setProperty(String value, ToggleButtonControl targetEntity, Object modifyingObject, View view) {
        // A null value throws NullPointerException at this comparison. An equal value leaves both
        // the control and the undo history untouched.
        if (!value.equals(targetEntity.getProperty())) {
            super.beforeState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);

            targetEntity.setProperty(value);

            super.afterState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        } 
    }
    
    public void setEditable(boolean value, ToggleButtonControl targetEntity, Object modifyingObject, View view) {
        if (value != targetEntity.isEditable()) {
            super.beforeState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);

            targetEntity.setEditable(value);

            // Rendering comes before the after snapshot, so the recorded state matches the redrawn
            // control.
            targetEntity.renderPreview(view);
            super.afterState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        } 
    }
    
    public void setUpImage(String value, ToggleButtonControl targetEntity, Object modifyingObject, View view) {
        // The up image name is compared as a string, so the same name set twice records only the
        // first change.
        if (!value.equals(targetEntity.getUpImageName())) {
            super.beforeState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);

            targetEntity.setUpImageName(value, view);

            // This is the only image setter here that re-renders the preview before the after
            // snapshot.
            targetEntity.renderPreview(view);
            super.afterState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        }
    }
    
    public void setDownImage(String value, ToggleButtonControl targetEntity, Object modifyingObject, View view) {
        // The down image is set by name with the view passed along. No render step is done, so the
        // after snapshot is taken directly after the setter.
        if (!value.equals(targetEntity.getDownImageName())) {
            super.beforeState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);

            targetEntity.setDownImageName(value, view);

            super.afterState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        }
    }
    
    public void setPressedUpImage(String value, ToggleButtonControl targetEntity, Object modifyingObject, View view) {
        // The pressed-up image follows the same compare, snapshot, set, snapshot, actuate and
        // notify order without a render.
        if (!value.equals(targetEntity.getPressedUpImageName())) {
            super.beforeState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);

            targetEntity.setPressedUpImageName(value, view);

            super.afterState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        }
    }
    
    public void setPressedDownImage(String value, ToggleButtonControl targetEntity, Object modifyingObject, View view) {
        // The pressed-down image is changed only when its name differs. An empty name differs from
        // any non-empty current name and is recorded.
        if (!value.equals(targetEntity.getPressedDownImageName())) {
            super.beforeState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);

            targetEntity.setPressedDownImageName(value, view);

            super.afterState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        }
    }
    
    public void setDisabledUpImage(String value, ToggleButtonControl targetEntity, Object modifyingObject, View view) {
        // The disabled-up image is recorded as its own undo step, with no preview render between
        // the two snapshots.
        if (!value.equals(targetEntity.getDisabledUpImageName())) {
            super.beforeState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);

            targetEntity.setDisabledUpImageName(value, view);

            super.afterState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        }
    }
    
    public void setDisabledDownImage(String value, ToggleButtonControl targetEntity, Object modifyingObject, View view) {
        // The disabled-down image uses the same sequence. Setting the same name again creates no
        // undo step and no notification.
        if (!value.equals(targetEntity.getDisabledDownImageName())) {
            super.beforeState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);

            targetEntity.setDisabledDownImageName(value, view);

            super.afterState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        }
    }

    public void setMouseoverImage(String value, ToggleButtonControl targetEntity, Object modifyingObject, View view) {
        // The mouseover image is compared by name with the current one, then recorded and notified
        // without re-rendering the preview.
        if (!value.equals(targetEntity.getMouseoverImageName())) {
            super.beforeState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);

            targetEntity.setMouseoverImageName(value, view);

            super.afterState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        }
    }

}
