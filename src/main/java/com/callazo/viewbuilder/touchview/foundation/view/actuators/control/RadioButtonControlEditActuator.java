/*
 * Records undo-able edits to a radio button control's value and its show-selected flag. Each
 * setter does nothing when the new value matches the current one. Otherwise it takes a
 * before-snapshot of the view, changes the control, and passes a hint and a descriptor key to the
 * inherited after-snapshot step. The before and after calls must stay paired around the change.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.RadioButtonControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;

public class RadioButtonControlEditActuator extends AbstractTouchViewControlEditActuator {
    /**
     * The parameters arrive as observable then token actuator, but the base constructor takes them
     * in the opposite order.
     */
    public RadioButtonControlEditActuator(ModificationObservable modificationObservable,
                                          TokenActuator undoRedoTokenActuator) {
        super(undoRedoTokenActuator, modificationObservable);
    }

    /**
     * A null value is ignored, and so is a value equal to the current one, so no empty undo step
     * is recorded.
     */
    public void setValue(String value, TouchViewControlAdapter controlAdapter, Object modifiedBy, TouchViewAdapter view) {
        RadioButtonControlBase control = (RadioButtonControlBase) controlAdapter.getTouchViewControl();
        if ((value != null) && !value.equals(control.getValue())) {
            takeBeforeSnapshot(view);

            control.setValue(value);

            takeAfterSnapshot(controlAdapter, view, new EntityModificationHint(),
                    "radio-button.set-value.change-descriptor", modifiedBy, REFRESH_VIEW);
        }
    }

    /**
     * Unlike setValue, this renders the preview itself and tags the hint JustRepaintControl before
     * the after-snapshot.
     */
    public void setShowSelected(boolean showSelected, TouchViewControlAdapter controlAdapter, Object modifiedBy,
                                TouchViewAdapter view) {
        RadioButtonControlBase control = (RadioButtonControlBase) controlAdapter.getTouchViewControl();
        if (control.getShowSelected() != showSelected) {
            takeBeforeSnapshot(view);

            control.setShowSelected(showSelected);
            controlAdapter.renderPreview(view);

            EntityModificationHint hint = new EntityModificationHint();
            hint.addHint(Hint.JustRepaintControl);

            takeAfterSnapshot(controlAdapter, view, hint, "radio-button.set-show-selected.change-descriptor",
                    modifiedBy, REFRESH_VIEW);
        }
    }
}
