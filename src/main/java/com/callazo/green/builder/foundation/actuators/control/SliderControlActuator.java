/*
 * Turns slider edits from the builder into recorded, undoable changes on a SliderControl. Every
 * setter follows one sequence: compare with the current value and return on a match, store a
 * before snapshot in the inherited beforeState field, apply the change, and re-render the preview
 * for most properties. It then takes an after snapshot, passes the pair to the undo/redo token
 * actuator with the inherited hint and descriptor key, and finally notifies the modification
 * observable. Range, tick and increment values are held as strings, and image setters work by
 * alias and also hand the view to the control.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.SliderControl;
import com.callazo.green.builder.foundation.view.View;

public class SliderControlActuator extends GraphicControlActuator {

    public SliderControlActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator) { 
        super(modificationObservable, undoRedoTokenActuator);
    }
    
    /**
     * Only the bound property changes here, so there is no render step and the after snapshot
     * follows the setter directly.
     */
    public void setProperty(String value, SliderControl targetEntity, Object modifyingObject, View view) {
        if (!value.equals(targetEntity.getProperty())) {
            // The before snapshot must be taken before the setter runs. Taken afterwards, both
            // snapshots would hold the new value and the pair given to actuate would describe no
            // change.
            super.beforeState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);

            targetEntity.setProperty(value);

            super.afterState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        } 
    }
    
    public void setEditable(boolean value, SliderControl targetEntity, Object modifyingObject, View view) {
        // Setting the flag it already has is a no-op; only a real true/false switch is recorded.
        if (value != targetEntity.isEditable()) {
            super.beforeState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);

            targetEntity.setEditable(value);

            // No preview render is done for the editable flag, so the after snapshot is taken
            // straight after setEditable.
            super.afterState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        } 
    }
    
    public void setVerticalOrientation(boolean value, SliderControl targetEntity, Object modifyingObject, View view) {
        if (value != targetEntity.getVerticalOrientation()) {
            super.beforeState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);

            targetEntity.setVerticalOrientation(value);

            // The preview is re-rendered after the orientation flips and before the after
            // snapshot, so that snapshot is of the redrawn control.
            targetEntity.renderPreview(view);
            super.afterState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        } 
    }
    
    public void setMinimumRange(String value, SliderControl targetEntity, Object modifyingObject, View view) {
        // The comparison is on exact text: a current "0" and a new " 0" differ, so the edit is
        // recorded even though the number is the same. No parsing and no check against the maximum
        // happen here.
        if (!value.equals(targetEntity.getMinimumRange())) {
            super.beforeState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);

            targetEntity.setMinimumRange(value);

            targetEntity.renderPreview(view);
            super.afterState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        }
    }
    
    public void setMaximumRange(String value, SliderControl targetEntity, Object modifyingObject, View view) {
        // As with the minimum, the value is stored as given. A maximum below the current minimum
        // is not rejected by this method.
        if (!value.equals(targetEntity.getMaximumRange())) {
            super.beforeState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);

            targetEntity.setMaximumRange(value);

            targetEntity.renderPreview(view);
            super.afterState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        }
    }
    
    public void setTickInterval(String value, SliderControl targetEntity, Object modifyingObject, View view) {
        // The tick interval is taken as text without validation. An empty string differs from any
        // non-empty current value, so it is recorded like any other change.
        if (!value.equals(targetEntity.getTickInterval())) {
            super.beforeState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);

            targetEntity.setTickInterval(value);

            targetEntity.renderPreview(view);
            super.afterState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        }
    }
    
    public void setSlideByIncrement(String value, SliderControl targetEntity, Object modifyingObject, View view) {
        // The increment follows the same text comparison. "5" replacing "05" counts as a change
        // and produces an undo step and a notification.
        if (!value.equals(targetEntity.getSlideByIncrement())) {
            super.beforeState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);

            targetEntity.setSlideByIncrement(value);

            targetEntity.renderPreview(view);
            super.afterState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        }
    }
    
    public void setBarImage(String alias, SliderControl targetEntity, Object modifyingObject, View view) {
        // The alias is compared with the stored bar image name. A null alias throws
        // NullPointerException here, and the same alias twice in a row records only the first
        // change.
        if (!alias.equals(targetEntity.getBarImageName())) {
            super.beforeState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);

            // Unlike the text setters, the image setters also pass the view to the control along
            // with the alias.
            targetEntity.setBarImageName(alias, view);

            targetEntity.renderPreview(view);
            super.afterState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        }
    }
    
    public void setSlideControlImage(String alias, SliderControl targetEntity, Object modifyingObject, View view) {
        // Same pattern as the bar image, applied to the image of the sliding part.
        if (!alias.equals(targetEntity.getSlideControlImageName())) {
            super.beforeState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);

            targetEntity.setSlideControlImageName(alias, view);

            targetEntity.renderPreview(view);
            super.afterState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        }
    }
    
    public void setTickImage(String alias, SliderControl targetEntity, Object modifyingObject, View view) {
        // The tick image is changed by alias and re-rendered before the after snapshot, so each
        // tick image change is a single undo step.
        if (!alias.equals(targetEntity.getTickImageName())) {
            super.beforeState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);

            targetEntity.setTickImageName(alias, view);

            targetEntity.renderPreview(view);
            super.afterState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        }
    }
    
    public void setMinimumEndImage(String alias, SliderControl targetEntity, Object modifyingObject, View view) {
        // Image for the minimum end, compared by alias as with the other images.
        if (!alias.equals(targetEntity.getMinimumEndImageName())) {
            super.beforeState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);

            targetEntity.setMinimumEndImageName(alias, view);

            targetEntity.renderPreview(view);
            super.afterState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        }
    }
    
    public void setMaximumEndImage(String alias, SliderControl targetEntity, Object modifyingObject, View view) {
        // Image for the maximum end. This is the last of the image setters and follows the same
        // snapshot, render, actuate and notify order.
        if (!alias.equals(targetEntity.getMaximumEndImageName())) {
            super.beforeState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);

            targetEntity.setMaximumEndImageName(alias, view);

            targetEntity.renderPreview(view);
            super.afterState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        }
    }

}
