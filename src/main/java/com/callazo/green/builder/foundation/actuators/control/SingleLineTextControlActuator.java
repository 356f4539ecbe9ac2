/*
 * Applies builder edits to a single-line text control as undoable steps. Each setter first
 * compares the new value with the current one and returns at once when they match. Otherwise it
 * snapshots the control, changes it, snapshots it again, hands both snapshots to the undo/redo
 * token actuator and then notifies the modification observable. The snapshot fields, hint and
 * descriptor key are inherited from GraphicControlActuator, and every recorded change overwrites
 * them, so the before and after snapshots of one edit are taken within the same call.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.SingleLineTextControl;
import com.callazo.green.builder.foundation.view.View;

public class SingleLineTextControlActuator extends GraphicControlActuator {

    public SingleLineTextControlActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator) { 
        super(modificationObservable, undoRedoTokenActuator);
    }
    
    public void setProperty(String value, SingleLineTextControl targetEntity, Object modifyingObject, View view) {
        // A null value throws NullPointerException at this equals check, before anything is
        // recorded. An equal value records nothing and notifies nobody.
        if (!value.equals(targetEntity.getProperty())) {
            super.beforeState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);

            targetEntity.setProperty(value);

            super.afterState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        } 
    }
    
    public void setEditable(boolean value, SingleLineTextControl targetEntity, Object modifyingObject, View view) {
        if (value != targetEntity.isEditable()) {
            super.beforeState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);

            targetEntity.setEditable(value);

            // Rendering happens before the after snapshot, so that snapshot is taken of the
            // re-rendered control.
            targetEntity.renderPreview(view);
            super.afterState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        } 
    }

    public void setPreviewText(String value, SingleLineTextControl targetEntity, Object modifyingObject, View view) {
        // Preview text is kept per locale. The view's language-font locale selects which value is
        // compared and replaced, so text stored under other locales is left as it was.
        if (!value.equals(targetEntity.getValue(view.getLanguageFontRelation().getLocale()))) {
            super.beforeState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);

            targetEntity.setValue(view.getLanguageFontRelation().getLocale(), value);

            targetEntity.renderPreview(view);
            super.afterState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        }
    }

}
