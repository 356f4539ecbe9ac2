/*
 * Applies edits to a multi-state control's properties, each recorded as one undo/redo step. Every
 * setter follows the same sequence: check whether the value really changed, snapshot the active
 * screen into the inherited beforeState, mutate the control, redraw its preview where needed,
 * notify modification listeners, snapshot again into afterState, and hand both snapshots to the
 * undo/redo token actuator with an event-descriptor key. The snapshots, the hint and both
 * collaborators are inherited shared state, so calls are expected to run one at a time.
 */
package com.callazo.green.builder.foundation.actuators.control.bacview;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewMultiStateControl;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;

public class BacviewMultiStateControlActuator extends BacviewControlAbstract {
    /**
     * Descriptor key given to the undo/redo actuator for point-name edits; it holds the same
     * string the constructor assigns to the inherited descriptorKey.
     */
    private String pointNameDescriptorKey = "event-descriptor.point-name-descriptor";

    public BacviewMultiStateControlActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator) {
        super(modificationObservable, undoRedoTokenActuator);
        descriptorKey = "event-descriptor.point-name-descriptor";
    }

    /**
     * The point name is stored as the control's microblock path; pointName must be non-null
     * because equals is called on it, while a null current path simply counts as a change.
     */
    public void setPointNameText(String pointName, BacviewMultiStateControl control, Object source, View view){
        //Do check for whether anything has changed and process the event to the other possible listeners only if it has truely changed
        if (!pointName.equals(control.getMicroblockPath())){
            // The view must be a BacviewView or the cast throws ClassCastException; the snapshot
            // has to be taken before the path is set so undo can restore the old value.
            beforeState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView) view).getActiveScreen());
            control.setMicroblockPath(pointName);
            modificationObservable.notifyChange(control, view,source, hint);
            //No redraw here
            afterState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView) view).getActiveScreen());
            // Uses pointNameDescriptorKey, so the undo entry carries the point-name descriptor.
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, pointNameDescriptorKey);
        }
    }

    private String editableDescriptorKey = "event-descriptor.editable-descriptor";
    /**
     * Toggles editability; passing the value the control already has records no undo step and
     * sends no notification.
     */
    public void setEditable(boolean selected, BacviewMultiStateControl control, Object source, View view) {
        if (selected != control.isEditable()){
            beforeState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView) view).getActiveScreen());
            control.setEditable(selected);
            //DO REDRAW HERE
            control.renderPreview(view);
            modificationObservable.notifyChange(control, view,source, hint);
            afterState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView) view).getActiveScreen());
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, editableDescriptorKey);
        }
    }

    private String valueModelChangedDescriptorKey = "event-descriptor.value-model-change-descriptor";
    public void setCellValue(String value, int row, int column, BacviewMultiStateControl control, Object source, View view) {
        // Comparison ignores case, so changing a cell from "on" to "ON" is treated as no change
        // and nothing is recorded; the current cell value must be non-null because toString is
        // called on it.
        if (!value.equalsIgnoreCase(control.getValuesModel().getValueAt(row,column).toString())){
            //Save state before the cell value change so we can create undo/redo action below
            beforeState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView) view).getActiveScreen());
            // The cell is written before the textual value is refreshed, so the setTextualValue
            // call below sees the new text.
            control.getValuesModel().setValueAt(value,row,column);

            //If column index is 1, then we're at the 'textual' column so update the the internal textual value
            if (column == 1){
                control.setTextualValue();
            }
            //DO REDRAW HERE after cell change
            control.renderPreview(view);
            modificationObservable.notifyChange(control, view, source, hint);
            afterState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView) view).getActiveScreen());
            // Starts with a fallback key: a column of 0 gives the value descriptor, 1 gives the
            // display descriptor, and any other column (for example 2) leaves the undo entry
            // labelled "unknown".
            String descriptorKey = "unknown";
            //If this is for the numeric value column, then key is for values column. if column is 1, then its for the textual value
            if (column == 0){
                descriptorKey = "event-descriptor.value-descriptor";
            }
            else if (column == 1){
                descriptorKey = "event-descriptor.display-descriptor";
            }
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
        }
    }

    /**
     * Unlike the other setters this has no change check, so every call records an undo step even
     * when the new model matches the current one.
     */
    public void updateValuesModel(BacviewMultiStateControl.BacviewMultiStateModel newModel, BacviewMultiStateControl control, Object source, View view){
        beforeState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView) view).getActiveScreen());
        // The control receives newModel.copy() rather than the caller's model object itself.
        control.setValuesModel(newModel.copy());
        //DO REDRAW HERE
        control.renderPreview(view);
        modificationObservable.notifyChange(control, view,source, hint);
        afterState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView) view).getActiveScreen());
        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, valueModelChangedDescriptorKey);
    }

    private String maximumNumberOfDisplayCharactersDescriptorKey = "event-descriptor.maximum-number-of-display-characters-descriptor";
    /**
     * Sets the maximum number of display characters, redraws and records one undo step under the
     * maximum-display-characters descriptor.
     */
    public void setMaxCharacters(Integer maxCharacters, BacviewMultiStateControl control, Object source, View view) {
        if (maxCharacters != control.getMaxCharacters()){
            beforeState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView) view).getActiveScreen());
            control.setMaxCharacters(maxCharacters);
            //DO REDRAW HERE
            control.renderPreview(view);
            modificationObservable.notifyChange(control, view,source, hint);
            afterState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView) view).getActiveScreen());
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, maximumNumberOfDisplayCharactersDescriptorKey);
        }
    }
}
