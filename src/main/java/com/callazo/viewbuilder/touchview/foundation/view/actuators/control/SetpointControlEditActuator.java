/*
 * Records undo-able edits to a setpoint control: its microblock path, adjustment type, display
 * option, effective-setpoint display, and the HVAC mode and occupied status paths. Each setter
 * casts the adapter's control to SetpointControl and returns early when the value is unchanged.
 * Otherwise it wraps the change between the inherited before- and after-snapshot calls, with a
 * descriptor key of its own. The two display setters also render the preview and mark the hint
 * JustRepaintControl; the path and type setters pass an empty hint.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.SetpointControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.path.GQLPath;

public class SetpointControlEditActuator extends AbstractTouchViewControlEditActuator {
    /**
     * The arguments are swapped when passed to the base constructor, which takes the token
     * actuator first.
     */
    public SetpointControlEditActuator(ModificationObservable modificationObservable,
                                       TokenActuator undoRedoTokenActuator) {
        super(undoRedoTokenActuator, modificationObservable);
    }

    /**
     * The new path must be non-null, because equals is called on it; a path equal to the stored
     * one skips the whole edit.
     */
    public void setPathToSetpointMicroblock(String pathToSetpointMicroblock, TouchViewControlAdapter controlAdapter,
                                            Object modifiedBy, TouchViewAdapter view) {
        var control = (SetpointControl) controlAdapter.getTouchViewControl();
        if (!pathToSetpointMicroblock.equals(control.getPathToSetpointMicroblock())) {
            takeBeforeSnapshot(view);

            control.setPathToSetpointMicroblock(pathToSetpointMicroblock);

            takeAfterSnapshot(controlAdapter, view, new EntityModificationHint(),
                    "setpoint-adjust.set-path-to-mb.change-descriptor", modifiedBy, REFRESH_VIEW);
        }
    }

    /**
     * The types are compared by reference with !=, so passing the current constant again records
     * nothing.
     */
    public void setAdjustmentType(SetpointControl.AdjustmentType adjustmentType, TouchViewControlAdapter controlAdapter,
                                  Object modifiedBy, TouchViewAdapter view) {

        var control = (SetpointControl) controlAdapter.getTouchViewControl();
        if (adjustmentType != control.getAdjustmentType()) {
            takeBeforeSnapshot(view);

            control.setAdjustmentType(adjustmentType);

            takeAfterSnapshot(controlAdapter, view, new EntityModificationHint(),
                    "setpoint-adjust.set-adjustment-type.change-descriptor", modifiedBy, REFRESH_VIEW);
        }
    }

    /**
     * Only the rendering changes here, so the preview is redrawn in this method and the hint asks
     * only for a repaint of the control before the after-snapshot records the step.
     */
    public void setDisplayOption(SetpointControl.DisplayOption displayOption, TouchViewControlAdapter controlAdapter,
                                  Object modifiedBy, TouchViewAdapter view) {

        var control = (SetpointControl) controlAdapter.getTouchViewControl();
        if (displayOption != control.getDisplayOption()) {
            takeBeforeSnapshot(view);

            control.setDisplayOption(displayOption);
            controlAdapter.renderPreview(view);

            EntityModificationHint hint = new EntityModificationHint();
            hint.addHint(Hint.JustRepaintControl);

            takeAfterSnapshot(controlAdapter, view, hint,
                    "setpoint-adjust.set-display-option.change-descriptor", modifiedBy, REFRESH_VIEW);
        }
    }

    /**
     * Follows the same sequence as setDisplayOption: reference comparison, before-snapshot,
     * change, preview render, JustRepaintControl hint, then after-snapshot.
     */
    public void setShowEffectiveSetpoints(SetpointControl.ShowEffectiveSetpoints showEffectiveSetpoints,
                                          TouchViewControlAdapter controlAdapter,
                                  Object modifiedBy, TouchViewAdapter view) {

        var control = (SetpointControl) controlAdapter.getTouchViewControl();
        if (showEffectiveSetpoints != control.getShowEffectiveSetpoints()) {
            takeBeforeSnapshot(view);

            control.setShowEffectiveSetpoints(showEffectiveSetpoints);
            controlAdapter.renderPreview(view);

            EntityModificationHint hint = new EntityModificationHint();
            hint.addHint(Hint.JustRepaintControl);

            takeAfterSnapshot(controlAdapter, view, hint,
                    "setpoint-adjust.set-show-effective-setpoints.change-descriptor", modifiedBy, REFRESH_VIEW);
        }
    }

    /**
     * hvacModePath must be non-null because equals is called on it; a path equal to the stored one
     * records no undo step.
     */
    public void setHvacModePath(GQLPath hvacModePath, TouchViewControlAdapter controlAdapter, Object modifiedBy,
                                TouchViewAdapter view) {
        var control = (SetpointControl) controlAdapter.getTouchViewControl();
        if (!hvacModePath.equals(control.getHvacModePath())) {
            takeBeforeSnapshot(view);

            control.setHvacModePath(hvacModePath);

            takeAfterSnapshot(controlAdapter, view, new EntityModificationHint(),
                    "setpoint-adjust.set-hvac-mode-path.change-descriptor", modifiedBy, REFRESH_VIEW);
        }
    }

    /**
     * Same rule as setHvacModePath: the argument's equals decides whether the edit happens, so the
     * argument must be non-null.
     */
    public void setOccupiedStatusPath(GQLPath occupiedStatusPath, TouchViewControlAdapter controlAdapter,
                                      Object modifiedBy, TouchViewAdapter view) {
        var control = (SetpointControl) controlAdapter.getTouchViewControl();
        if (!occupiedStatusPath.equals(control.getOccupiedStatusPath())) {
            takeBeforeSnapshot(view);

            control.setOccupiedStatusPath(occupiedStatusPath);

            takeAfterSnapshot(controlAdapter, view, new EntityModificationHint(),
                    "setpoint-adjust.set-occupied-status-path.change-descriptor", modifiedBy, REFRESH_VIEW);
        }
    }
}
