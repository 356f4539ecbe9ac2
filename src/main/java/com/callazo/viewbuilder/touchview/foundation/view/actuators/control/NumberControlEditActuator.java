/*
 * Applies single-property edits to a number control in a touch view. Each edit is recorded with
 * before and after snapshots, a change-descriptor key and REFRESH_VIEW, and no work is done when
 * the new value equals the current one. Edits that change what the preview shows (format, units
 * visibility, preview units, force flag) re-render the preview and carry a BoundaryChanged hint.
 * The scaling factor and limits are stored with an empty hint and no re-render. The number format
 * lives in the view's language values under the control's key rather than on the control itself.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.toolscommon.utility.foundation.BACnetEngineeringUnits;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.NumberControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.Forceable;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.NumberControlLimits;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValue;

public class NumberControlEditActuator extends AbstractTouchViewControlEditActuator {

    public NumberControlEditActuator(ModificationObservable modificationObservable,
                                     TokenActuator undoRedoTokenActuator) {
        super(undoRedoTokenActuator, modificationObservable);
    }

    // Scaling Factor
    public void setScalingFactor(float scalingFactor,
                                 TouchViewControlAdapter controlAdapter,
                                 Object modifiedBy,
                                 TouchViewAdapter view) {
        // The cast is unchecked, so a control that is not a number control throws
        // ClassCastException.
        NumberControlBase control = (NumberControlBase) controlAdapter.getTouchViewControl();
        // The floats are compared with !=, so any numerically different factor, however small the
        // difference, is recorded as a change.
        if (scalingFactor != control.getScaleFactor()) {
            takeBeforeSnapshot(view);
            control.setScaleFactor(scalingFactor);
            takeAfterSnapshot(controlAdapter, view, new EntityModificationHint(), "number-control.set-scaling-factor.change-descriptor",
                    modifiedBy, REFRESH_VIEW);
        }
    }

    // Number Format
    public void setNumberFormat(String numberFormat,
                                TouchViewControlAdapter controlAdapter,
                                Object modifiedBy,
                                TouchViewAdapter view) {
        NumberControlBase control = (NumberControlBase) controlAdapter.getTouchViewControl();
        LanguageValue languageValue = view.retrieveLanguageValue(control.getLanguageValueKey());
        String currentNumberFormatValue = (languageValue != null) ? languageValue.getValue() : null;
        // A null format is ignored; when there is no language entry yet, any non-null format is
        // written.
        if (numberFormat != null && !numberFormat.equals(currentNumberFormatValue)) {
            takeBeforeSnapshot(view);
            view.updateLanguageValue(control.getLanguageValueKey(), numberFormat);
            controlAdapter.renderPreview(view);
            var hint = new EntityModificationHint();
            hint.addHint(Hint.BoundaryChanged);
            takeAfterSnapshot(controlAdapter, view, hint, "number-control.set-number-format.change-descriptor",
                    modifiedBy, REFRESH_VIEW);
        }
    }

    // Limits
    public void setLimits(NumberControlLimits newLimits,
                          TouchViewControlAdapter controlAdapter,
                          Object modifiedBy,
                          TouchViewAdapter view) {
        NumberControlBase control = (NumberControlBase) controlAdapter.getTouchViewControl();
        // The change test uses the limits' own equals on the current value, so control.getLimits()
        // must not be null; the new limits are applied through updateLimits.
        if (!control.getLimits().equals(newLimits)) {
            takeBeforeSnapshot(view);
            control.updateLimits(newLimits);
            takeAfterSnapshot(controlAdapter, view, new EntityModificationHint(), "number-control.set-limits.change-descriptor",
                    modifiedBy, REFRESH_VIEW);
        }
    }

    // Show Units
    public void setShowUnits(Boolean showUnits,
                             TouchViewControlAdapter controlAdapter,
                             Object modifiedBy,
                             TouchViewAdapter view) {
        NumberControlBase control = (NumberControlBase) controlAdapter.getTouchViewControl();
        if (showUnits != control.isShowUnits()) {
            takeBeforeSnapshot(view);
            control.setShowUnits(showUnits);
            controlAdapter.renderPreview(view);
            var hint = new EntityModificationHint();
            hint.addHint(Hint.BoundaryChanged);
            takeAfterSnapshot(controlAdapter, view, hint, "number-control.set-show-units.change-descriptor",
                    modifiedBy, REFRESH_VIEW);
        }
    }

    // Preview Units
    public void setPreviewUnits(BACnetEngineeringUnits previewUnits,
                                TouchViewControlAdapter controlAdapter,
                                Object modifiedBy,
                                TouchViewAdapter view) {
        NumberControlBase control = (NumberControlBase) controlAdapter.getTouchViewControl();
        // Units are compared by identity with !=, not with equals.
        if (previewUnits != control.getPreviewUnits()) {
            takeBeforeSnapshot(view);
            control.setPreviewUnits(previewUnits);
            controlAdapter.renderPreview(view);
            var hint = new EntityModificationHint();
            hint.addHint(Hint.BoundaryChanged);
            takeAfterSnapshot(controlAdapter, view, hint, "number-control.set-preview-units.change-descriptor",
                    modifiedBy, REFRESH_VIEW);
        }
    }

    // EnableForce
    public void setEnableForce(Boolean enableForceValue,
                               Forceable forceable,
                               TouchViewControlAdapter controlAdapter,
                               Object modifiedBy,
                               TouchViewAdapter view) {
        // The flag is read and written on the forceable argument, not on the adapter's control;
        // controlAdapter only supplies the preview and the snapshot target.
        if (enableForceValue != forceable.isEnableForce()) {
            takeBeforeSnapshot(view);
            forceable.setEnableForce(enableForceValue);
            controlAdapter.renderPreview(view);
            var hint = new EntityModificationHint();
            hint.addHint(Hint.BoundaryChanged);
            takeAfterSnapshot(controlAdapter, view, hint, "number-control.set-can-force-ccn-value.change-descriptor",
                    modifiedBy, REFRESH_VIEW);
        }
    }
}
