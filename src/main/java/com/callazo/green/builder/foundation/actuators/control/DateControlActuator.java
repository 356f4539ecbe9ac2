/*
 * Changes a date control's property string, editable flag and day-of-week flag, each as a separate
 * undoable step, and skips any call whose value already matches. Each change snapshots the
 * control, applies the value and snapshots it again. It then records the pair through the token
 * actuator with type 0 and notifies observers with modifiedBy as the source. The two boolean
 * setters also re-render the preview before the second snapshot.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.DateControl;
import com.callazo.green.builder.foundation.view.View;

public class DateControlActuator extends GraphicControlActuator {
    public DateControlActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator) {
        super(modificationObservable, undoRedoTokenActuator);
     }

     public void setProperty(String property, DateControl control, Object modifiedBy, View view){
         // A null property throws on equals. If the control's current property is null, any
         // non-null value counts as a change.
         if (!property.equals(control.getProperty())) {
             beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
             control.setProperty(property);
             afterState = undoRedoTokenActuator.takeSnapshot(view, control);
             undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
             modificationObservable.notifyChange(control, view, modifiedBy, hint);
         }
     }


    public void setEditable(boolean editable, DateControl control, Object modifiedBy, View view){
        if (editable != control.isEditable()){
            beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
            control.setEditable(editable);
            control.renderPreview(view);
            afterState = undoRedoTokenActuator.takeSnapshot(view, control);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
        }
    }

     public void setDayOfWeekShown(boolean isDayOfWeekShown, DateControl control, Object modifiedBy, View view){
            if (isDayOfWeekShown != control.isDayOfWeekShown()){
                beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
                control.setDayOfWeekShown(isDayOfWeekShown);
                control.renderPreview(view);
                afterState = undoRedoTokenActuator.takeSnapshot(view, control);
                // Token type 0 selects the typed overload, so registration follows the view's
                // undo/redo flag.
                undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
                modificationObservable.notifyChange(control, view, modifiedBy, hint);
            }
        }
}
