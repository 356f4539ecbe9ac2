package com.callazo.viewbuilder.touchview.foundation.view.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.CheckBoxControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.Forceable;

/**
 * An actuator for CheckBoxControl controls.
 */
@SuppressWarnings("unused")
public class CheckBoxControlEditActuator extends AbstractTouchViewControlEditActuator {

    public CheckBoxControlEditActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator) {
        super(undoRedoTokenActuator, modificationObservable);
    }

    /**
     * @param showSelected   Update the value on this control with the value provided.
     * @param controlAdapter The control adapter that owns the check box control.
     * @param modifiedBy     Identifies the instance that is invoking this method.
     * @param view           The current view.
     * @see CheckBoxControlBase#getShowSelected()
     */
    public void setShowSelected(boolean showSelected, TouchViewControlAdapter controlAdapter, Object modifiedBy, TouchViewAdapter view) {
        // The cast assumes the adapter wraps a CheckBoxControlBase.
        CheckBoxControlBase checkBoxControlBase = (CheckBoxControlBase) controlAdapter.getTouchViewControl();
        if (checkBoxControlBase.getShowSelected() != showSelected) {
            takeBeforeSnapshot(view);
            checkBoxControlBase.setShowSelected(showSelected);
            controlAdapter.renderPreview(view);
            EntityModificationHint entityModificationHint = new EntityModificationHint();
            // Showing the selected state changes only the drawing, so the bounds are not
            // recomputed.
            entityModificationHint.addHint(Hint.JustRepaintControl);
            takeAfterSnapshot(controlAdapter, view, entityModificationHint, "checkbox-control.set-show-selected.change-descriptor", modifiedBy, REFRESH_VIEW);
        }
    }

    /**
     * @param enableForceValue Update the value on this control with the value provided.
     * @param forceableControl A checkbox control that can be configured to show a command note by holding down the control.
     * @param controlAdapter   The control adapter that owns the forceable control.
     * @param modifiedBy       Identifies the instance that is invoking this method.
     * @param view             The current view.
     * @see Forceable#isEnableForce()
     */
    public void setEnableForce(Boolean enableForceValue, Forceable forceableControl, TouchViewControlAdapter controlAdapter, Object modifiedBy, TouchViewAdapter view) {
        // Boxed Boolean compared with !=; identical values record no history.
        if (enableForceValue != forceableControl.isEnableForce()) {
            takeBeforeSnapshot(view);
            forceableControl.setEnableForce(enableForceValue);
            controlAdapter.renderPreview(view);
            EntityModificationHint entityModificationHint = new EntityModificationHint();
            // Enabling force can change the control's bounds, hence BoundaryChanged.
            entityModificationHint.addHint(Hint.BoundaryChanged);
            takeAfterSnapshot(controlAdapter, view, entityModificationHint, "checkbox-control.set-can-force-ccn-value.change-descriptor", modifiedBy, REFRESH_VIEW);
        }
    }
}
