/*
 * Applies edits to a number control's display and limit properties, each recorded as one undoable
 * change. Each setter compares the requested value with the control's current one and returns at
 * once when they match. Otherwise it snapshots the active screen into the inherited beforeState,
 * mutates the control, redraws its preview, notifies modification listeners, snapshots again into
 * afterState and passes both snapshots with a property-specific descriptor key to the undo/redo
 * actuator. The view argument must be a BacviewView, because every snapshot casts it to reach the
 * active screen.
 */
package com.callazo.green.builder.foundation.actuators.control.bacview;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewNumberControl;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;

public class BacviewNumberControlActuator extends BacviewControlAbstract {

    public BacviewNumberControlActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator) {
        super(modificationObservable, undoRedoTokenActuator);
        descriptorKey = "event-descriptor.point-name-descriptor";
    }

    /**
     * Key for the degree-symbol toggle; it uses the display-units descriptor rather than a
     * degree-specific one.
     */
    private String degreeSymbolDescriptorKey = "event-descriptor.display-units-descriptor";
    /**
     * Shows or hides the degree symbol; setting the flag it already has records nothing.
     */
    public void setDisplayDegreeSymbol(boolean isSelected, BacviewNumberControl control, Object source, View view) {
        if (isSelected != control.displayDegreeSymbol()){
            beforeState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView) view).getActiveScreen());
            control.setDisplayDegreeSymbol(isSelected);
            //DO REDRAW HERE
            control.renderPreview(view);
            modificationObservable.notifyChange(control, view,source, hint);
            afterState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView) view).getActiveScreen());
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, degreeSymbolDescriptorKey);
        }
    }

    private String showLeadingZerosDescriptorKey = "event-descriptor.show-leading-zeros-descriptor";
    /**
     * Toggles leading zeros with the same check, redraw, notify and snapshot order as the other
     * setters.
     */
    public void setShowLeadingZeros(boolean isSelected, BacviewNumberControl control, Object source, View view) {
        if (isSelected != control.showLeadingZeros()){
            beforeState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView) view).getActiveScreen());
            control.setShowLeadingZeros(isSelected);
            //DO REDRAW HERE
            control.renderPreview(view);
            modificationObservable.notifyChange(control, view,source, hint);
            afterState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView) view).getActiveScreen());
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, showLeadingZerosDescriptorKey);
        }
    }

    private String editableDescriptorKey = "event-descriptor.editable-descriptor";
    /**
     * Toggles whether the number can be edited; an unchanged flag sends no notification and adds
     * no undo step.
     */
    public void setEditable(boolean selected, BacviewNumberControl control, Object source, View view) {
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

    private String minimumLimitDescriptorKey = "event-descriptor.minimum-value-descriptor";
    /**
     * Limits are held as strings; minValue must be non-null because equals is called on it.
     */
    public void setMinLimitValue(String minValue, BacviewNumberControl control, Object source, View view) {
        String currentlySetMinLimit = "";
        // A null current limit is compared as an empty string, so passing "" when no limit is set
        // counts as no change, while passing "5" counts as a change and is recorded.
        if (control.getMinLimitValue() != null) currentlySetMinLimit = control.getMinLimitValue();
        if (!minValue.equals(currentlySetMinLimit)){
            // The before-snapshot is taken only once a real change is confirmed, so unchanged
            // input never leaves a stale beforeState to be paired with a new afterState.
            beforeState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView) view).getActiveScreen());
            control.setMinLimitValue(minValue);
            //DO REDRAW HERE
            control.renderPreview(view);
            modificationObservable.notifyChange(control, view,source, hint);
            afterState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView) view).getActiveScreen());
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, minimumLimitDescriptorKey);
        }
    }

    private String maximumLimitDescriptorKey = "event-descriptor.maximum-value-descriptor";
    /**
     * Mirrors setMinLimitValue for the upper limit: maxValue must be non-null and a null current
     * limit is compared as "".
     */
    public void setMaxLimitValue(String maxValue, BacviewNumberControl control, Object source, View view) {
        String currentlySetMaxLimit = "";
        if (control.getMaxLimitValue() != null) currentlySetMaxLimit = control.getMaxLimitValue();
        if (!maxValue.equals(currentlySetMaxLimit)){
            beforeState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView) view).getActiveScreen());
            control.setMaxLimitValue(maxValue);
            //DO REDRAW HERE
            control.renderPreview(view);
            modificationObservable.notifyChange(control, view,source, hint);
            afterState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView) view).getActiveScreen());
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, maximumLimitDescriptorKey);
        }
    }

    private String digitsLeftOfDecimalDescriptorKey = "event-descriptor.digits-left-of-decimal-descriptor";
    /**
     * Digit counts are passed as strings and compared with equals, so "2" and "02" count as
     * different values; leftDigits must be non-null.
     */
    public void setDigitsLeftOfDecimal(String leftDigits, BacviewNumberControl control, Object source, View view) {
        if (!leftDigits.equals(control.getDigitsLeftOfDecimalValue())){
            beforeState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView) view).getActiveScreen());
            control.setDigitsLeftOfDecimal(leftDigits);
            //DO REDRAW HERE
            control.renderPreview(view);
            modificationObservable.notifyChange(control, view,source, hint);
            afterState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView) view).getActiveScreen());
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, digitsLeftOfDecimalDescriptorKey);
        }
    }

    private String digitsRightOfDecimalDescriptorKey = "event-descriptor.digits-right-of-decimal-descriptor";
    /**
     * Same flow for digits right of the decimal point; a null rightDigits throws before any
     * snapshot is taken.
     */
    public void setDigitsRightOfDecimal(String rightDigits, BacviewNumberControl control, Object source, View view) {
        if (!rightDigits.equals(control.getDigitsRightOfDecimalValue())){
            beforeState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView) view).getActiveScreen());
            control.setDigitsRightOfDecimal(rightDigits);
            //DO REDRAW HERE
            control.renderPreview(view);
            modificationObservable.notifyChange(control, view,source, hint);
            afterState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView) view).getActiveScreen());
            // The right-digits descriptor key labels this step separately from the left-digits
            // change.
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, digitsRightOfDecimalDescriptorKey);
        }
    }
}
