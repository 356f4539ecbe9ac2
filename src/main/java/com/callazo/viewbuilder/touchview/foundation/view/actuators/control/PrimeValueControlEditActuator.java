/*
 * Edits the number format and unit display of a prime-value control, with the same sequence of
 * check, snapshot, render and snapshot as the number control actuator. Each setter does nothing
 * when the value is unchanged. Otherwise it takes a before snapshot, applies the change,
 * re-renders the preview and takes an after snapshot with a BoundaryChanged hint, a
 * change-descriptor key and REFRESH_VIEW. The control is cast to PrimeValueControlBase without a
 * check, and the number format is kept in the view's language values under the control's key.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.toolscommon.utility.foundation.BACnetEngineeringUnits;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.PrimeValueControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValue;

public class PrimeValueControlEditActuator extends AbstractTouchViewControlEditActuator {

    public PrimeValueControlEditActuator(ModificationObservable modificationObservable,
                                         TokenActuator undoRedoTokenActuator) {
        super(undoRedoTokenActuator, modificationObservable);
    }

    // Number Format
    public void setNumberFormat(String numberFormat,
                                TouchViewControlAdapter controlAdapter,
                                Object modifiedBy,
                                TouchViewAdapter view) {
        PrimeValueControlBase control = (PrimeValueControlBase) controlAdapter.getTouchViewControl();
        LanguageValue languageValue = view.retrieveLanguageValue(control.getLanguageValueKey());
        String currentNumberFormatValue = (languageValue != null) ? languageValue.getValue() : null;
        // A null format is skipped; with no language entry the current value reads as null, so any
        // non-null format is stored.
        if (numberFormat != null && !numberFormat.equals(currentNumberFormatValue)) {
            takeBeforeSnapshot(view);
            view.updateLanguageValue(control.getLanguageValueKey(), numberFormat);
            // The preview is rendered after the language update and before the after snapshot, so
            // the snapshot follows the re-rendered control.
            controlAdapter.renderPreview(view);
            var hint = new EntityModificationHint();
            hint.addHint(Hint.BoundaryChanged);
            takeAfterSnapshot(controlAdapter, view, hint, "prime-value-control.set-number-format.change-descriptor",
                    modifiedBy, REFRESH_VIEW);
        }
    }

    // Show Units
    public void setShowUnits(Boolean showUnits,
                             TouchViewControlAdapter controlAdapter,
                             Object modifiedBy,
                             TouchViewAdapter view) {
        PrimeValueControlBase control = (PrimeValueControlBase) controlAdapter.getTouchViewControl();
        // No change is recorded when the visibility flag already matches.
        if (showUnits != control.isShowUnits()) {
            takeBeforeSnapshot(view);
            control.setShowUnits(showUnits);
            controlAdapter.renderPreview(view);
            var hint = new EntityModificationHint();
            hint.addHint(Hint.BoundaryChanged);
            takeAfterSnapshot(controlAdapter, view, hint, "prime-value-control.set-show-units.change-descriptor",
                    modifiedBy, REFRESH_VIEW);
        }
    }

    // Preview Units
    public void setPreviewUnits(BACnetEngineeringUnits previewUnits,
                                TouchViewControlAdapter controlAdapter,
                                Object modifiedBy,
                                TouchViewAdapter view) {
        PrimeValueControlBase control = (PrimeValueControlBase) controlAdapter.getTouchViewControl();
        // Units are compared by identity with !=, so only a different units reference triggers the
        // edit.
        if (previewUnits != control.getPreviewUnits()) {
            takeBeforeSnapshot(view);
            control.setPreviewUnits(previewUnits);
            controlAdapter.renderPreview(view);
            var hint = new EntityModificationHint();
            hint.addHint(Hint.BoundaryChanged);
            takeAfterSnapshot(controlAdapter, view, hint, "prime-value-control.set-preview-units.change-descriptor",
                    modifiedBy, REFRESH_VIEW);
        }
    }
}
