/*
 * Changes single settings of a BACnet object ID control, namely its property string, its editable
 * flag and its instance-number-only flag, each as its own undoable step. A setter does nothing
 * when the new value matches the current one. Otherwise it snapshots the control, applies the
 * value and snapshots again. It then records the pair through the token actuator with type 0 and
 * the inherited descriptor key and hint, and finally notifies observers with modifiedBy as the
 * source.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.BacnetObjectIDControl;
import com.callazo.green.builder.foundation.view.View;

public class BacnetObjectIDControlActuator extends GraphicControlActuator {
    public BacnetObjectIDControlActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator) {
        super(modificationObservable, undoRedoTokenActuator);
     }

     public void setProperty(String property, BacnetObjectIDControl control, Object modifiedBy, View view){
         // equals is called on the argument, so a null property throws. A null current property on
         // the control counts as a change.
         if (!property.equals(control.getProperty())) {
             beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
             control.setProperty(property);
             afterState = undoRedoTokenActuator.takeSnapshot(view, control);
             undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
             modificationObservable.notifyChange(control, view, modifiedBy, hint);
         }
     }


    public void setEditable(boolean editable, BacnetObjectIDControl control, Object modifiedBy, View view){
        if (editable != control.isEditable()){
            beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
            control.setEditable(editable);
            // Unlike setProperty, the two flag setters re-render the preview before the after
            // snapshot is taken.
            control.renderPreview(view);
            afterState = undoRedoTokenActuator.takeSnapshot(view, control);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
        }
    }

    public void setInstanceNumberOnly(boolean instanceNumberOnly, BacnetObjectIDControl control, Object modifiedBy, View view ){
        if (instanceNumberOnly != control.isInstanceNumberOnly()){
            beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
            control.setInstanceNumberOnly(instanceNumberOnly);
            control.renderPreview(view);
            afterState = undoRedoTokenActuator.takeSnapshot(view, control);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
        }
    }
}
