/*
 * Records edits to a text toggle control as undo/redo steps. Each setter exits when the value is
 * unchanged. On a change it snapshots, mutates, re-renders where the preview is affected,
 * snapshots again, and passes both snapshots to the token actuator before notifying the
 * modification observable. The snapshot fields and the hint are shared, inherited state that every
 * change overwrites.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.TextToggleControl;
import com.callazo.green.builder.foundation.view.View;

public class TextToggleControlActuator extends GraphicControlActuator {
    
    public TextToggleControlActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator) { 
        super(modificationObservable, undoRedoTokenActuator);
    }

    public void setProperty(String value, TextToggleControl targetEntity, Object modifyingObject, View view) {
        // Only the bound property is replaced, with no preview render. The two snapshots bracket
        // just the setProperty call.
        if (!value.equals(targetEntity.getProperty())) {
            super.beforeState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);

            targetEntity.setProperty(value);

            super.afterState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        } 
    }
    
    public void setEditable(boolean value, TextToggleControl targetEntity, Object modifyingObject, View view) {
        // Repeating the current editable flag is ignored. A change is rendered before the after
        // snapshot so that snapshot shows the updated preview.
        if (value != targetEntity.isEditable()) {
            super.beforeState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);

            targetEntity.setEditable(value);

            targetEntity.renderPreview(view);
            super.afterState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        } 
    }

    public void setPreviewText(String value, TextToggleControl targetEntity, Object modifyingObject, View view) {
        // The locale comes from the view's language-font relation, and the value stored under that
        // locale is the one compared and replaced. Switching the view to another locale and
        // entering the same text therefore records a new change.
        if (!value.equals(targetEntity.getValue(view.getLanguageFontRelation().getLocale()))) {
            super.beforeState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);

            targetEntity.setValue(view.getLanguageFontRelation().getLocale(), value);

            // The render sits between setValue and the after snapshot, so undo and redo work from
            // the re-rendered state.
            targetEntity.renderPreview(view);
            super.afterState = undoRedoTokenActuator.takeSnapshot(view, targetEntity);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(targetEntity, view, modifyingObject, hint);
        }
    }
    
}
