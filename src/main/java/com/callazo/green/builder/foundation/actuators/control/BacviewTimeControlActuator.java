/*
 * Changes the time format of a Bacview time control as an undoable step. When the format differs,
 * it snapshots the view's active screen rather than the control alone. It applies the format,
 * re-renders the preview, notifies observers and snapshots the screen again. It records the pair
 * under its own time-format descriptor key and then calls resetToken.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewTimeControl;
import com.callazo.green.builder.foundation.serialization.controls.bacview.compiler.BacviewTimeFormat;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;

public class BacviewTimeControlActuator extends GraphicControlActuator {
    private ViewDirector viewDirector;
	

	public BacviewTimeControlActuator(ModificationObservable modificationObservable, ViewDirector viewDirector, TokenActuator undoRedoTokenActuator) {
		super(modificationObservable, undoRedoTokenActuator);
        this.viewDirector = viewDirector;
	}

    private String timeFormatDescriptorKey = "event-descriptor.time-format-descriptor";

    public void setTimeFormat(BacviewTimeFormat timeFormat, BacviewTimeControl control, Object modifiedBy, View view){
        // equals is called on the argument, so a null timeFormat throws, while a null current
        // format counts as a change. The view must be a BacviewView for the casts below.
        if (!timeFormat.equals(control.getBacviewTimeFormat())){
            beforeState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView)view).getActiveScreen());
            control.setBacviewTimeFormat(timeFormat);
            control.renderPreview(view);
            // Observers are notified here before the after snapshot and the token, which is the
            // reverse of the order in the other graphic control actuators.
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
            afterState = undoRedoTokenActuator.takeSnapshot(view, ((BacviewView)view).getActiveScreen());
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, timeFormatDescriptorKey);
            resetToken();
        }
    }
}
