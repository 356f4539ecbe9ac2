/*
 * Sets the date format of a BACview date control as one undoable step, using the observable, hint
 * and snapshot fields inherited from the BACview base actuator. The new format is compared with
 * the current one and ignored when they are equal. Otherwise the active screen is snapshotted, the
 * format is applied, the preview is re-rendered and the observable is notified. The screen is then
 * snapshotted again and the pair is recorded with the date-format descriptor key.
 */
package com.callazo.green.builder.foundation.actuators.control.bacview;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewDateControl;
import com.callazo.green.builder.foundation.serialization.controls.bacview.compiler.BacviewDateFormat;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;

public class BacviewDateControlActuator
        extends BacviewControlAbstract
{
    public BacviewDateControlActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator)
    {
        super(modificationObservable, undoRedoTokenActuator);
    }

    //========================================================================================
    private String dateFormatDescriptorKey = "event-descriptor.date-format-descriptor";

    /**
     * Set the date format for a BACview Date Control.
     */
    public void setDateFormat(BacviewDateFormat dateFormat, BacviewDateControl control, Object modifiedBy, View view)
    {
        // dateFormat is the receiver of equals, so a null format throws NullPointerException
        // before any state changes.
        if(!dateFormat.equals(control.getBacviewDateFormat()))
        {
            // The view must be a BacviewView. Both snapshots cover its active screen, so undo
            // restores the screen as it looked before the format change.
            beforeState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView)view).getActiveScreen());
            control.setBacviewDateFormat(dateFormat);
            control.renderPreview(view);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
            afterState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView)view).getActiveScreen());
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, dateFormatDescriptorKey);
        }
    }
}
