/*
 * Changes a duration control's display format or microblock units. Each setter casts the adapter's
 * control to DurationControlBase and compares the new value with the current one, and only a real
 * change is applied. The change is placed between the inherited takeBeforeSnapshot and
 * takeAfterSnapshot calls. The after call receives a change-descriptor key, the modifiedBy object
 * and a modification hint.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.controls.graphic.ScalingFactor;
import com.callazo.viewbuilder.touchview.foundation.view.DurationFormat;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.DurationControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;

public class DurationControlEditActuator extends AbstractTouchViewControlEditActuator {
    public DurationControlEditActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator) {
        super(undoRedoTokenActuator, modificationObservable);
    }

    public void setDisplayFormat(DurationFormat displayFormat, TouchViewControlAdapter touchViewControlAdapter, Object modifiedBy, TouchViewAdapter touchViewAdapter) {
        // The cast throws ClassCastException when the adapter holds any other control type, so
        // callers must route only duration controls here.
        DurationControlBase durationControl = (DurationControlBase) touchViewControlAdapter.getTouchViewControl();
        // A null format is ignored. Equality uses equals, so an equal but distinct format instance
        // also counts as no change and records nothing.
        if (displayFormat != null && !displayFormat.equals(durationControl.getDurationFormat())) {
            takeBeforeSnapshot(touchViewAdapter);
            durationControl.setDurationFormat(displayFormat);
            // The preview is rendered before the after snapshot, so the recorded state includes
            // the new rendering. The hint then marks BoundaryChanged.
            touchViewControlAdapter.renderPreview(touchViewAdapter);
            EntityModificationHint modificationHint = new EntityModificationHint();
            modificationHint.addHint(Hint.BoundaryChanged);
            takeAfterSnapshot(touchViewControlAdapter, touchViewAdapter, modificationHint,
                    "duration-control.set-display-format.change-descriptor", modifiedBy, REFRESH_VIEW);
        }
    }

    public void setMicroblockUnits(ScalingFactor microblockUnits, TouchViewControlAdapter touchViewControlAdapter, Object modifiedBy, TouchViewAdapter touchViewAdapter) {
        DurationControlBase durationControl = (DurationControlBase) touchViewControlAdapter.getTouchViewControl();
        // This compares references, not equals, and accepts null, which is passed straight to the
        // control. Unlike setDisplayFormat, it renders no preview and passes an empty hint.
        if (microblockUnits != durationControl.getMicroblockUnits()) {
            takeBeforeSnapshot(touchViewAdapter);
            durationControl.setMicroblockUnits(microblockUnits);
            takeAfterSnapshot(touchViewControlAdapter, touchViewAdapter, new EntityModificationHint(), "duration-control.set-microblock-units.change-descriptor", modifiedBy, REFRESH_VIEW);
        }
    }
}
