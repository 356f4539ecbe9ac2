/*
 * Switches an interactive thermostat control to another Type as one undoable edit, alongside the
 * expression handling inherited from GraphicControlActuator. The sequence is snapshot, mutate,
 * re-render, snapshot, record, then notify with the inherited hint.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.InteractiveThermostatControl;
import com.callazo.green.builder.foundation.view.View;

/**
 * The InteractiveThermostatControlActuator Object
 */
public class InteractiveThermostatControlActuator extends GraphicControlActuator {
    public InteractiveThermostatControlActuator(ModificationObservable modificationObservable,
                                                TokenActuator undoRedoTokenActuator) {
        super(modificationObservable, undoRedoTokenActuator);
    }

    public void setType(InteractiveThermostatControl.Type type,
                        InteractiveThermostatControl control,
                        Object modifiedBy,
                        View view) {
        // Compared with !=, so passing the same Type instance records nothing. On a change, the
        // preview is re-rendered before the second snapshot is taken.
        if (control.getType() != type) {
            beforeState = undoRedoTokenActuator.takeSnapshot(view, control);
            control.setType(type);
            control.renderPreview(view);
            afterState = undoRedoTokenActuator.takeSnapshot(view, control);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, descriptorKey);
            modificationObservable.notifyChange(control, view, modifiedBy, hint);
        }
    }
}
