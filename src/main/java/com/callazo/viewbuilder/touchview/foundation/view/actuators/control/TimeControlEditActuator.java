/*
 * Edits a time control's clock source, editability and display format. Each method casts the
 * adapter's control to TimeControlBase without a check and compares the new values with the
 * current ones. Only when they differ does it wrap the change between before and after view
 * snapshots and re-render the preview. The display format is stored as the control's language
 * value, and for a header control on a custom screen the header layout is updated as well.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.viewbuilder.touchview.foundation.view.TimeFormat;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TimeControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.HeaderControl;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.Screen;

public class TimeControlEditActuator extends AbstractTouchViewControlEditActuator
{
    public TimeControlEditActuator(ModificationObservable modificationObservable,
                                   TokenActuator undoRedoTokenActuator)
    {
        super(undoRedoTokenActuator, modificationObservable);
    }

    /**
     * Both flags are written together when either one differs, inside one snapshot pair. The hint
     * carries two flags, LoadEntityPropertiesWindow and BoundaryChanged, and the descriptor key is
     * a general control-property one.
     */
    public void setUseSystemTimeAndEditable(Boolean useSystemTime,
                                            Boolean isEditable,
                                            TouchViewControlAdapter controlAdapter,
                                            Object modifiedBy,
                                            TouchViewAdapter view)
    {
        TimeControlBase timeControl = (TimeControlBase) controlAdapter.getTouchViewControl();

        if (useSystemTime != timeControl.getUseSystemTime() ||
                isEditable != timeControl.isEditable())
        {
            EntityModificationHint hint = new EntityModificationHint(Hint.LoadEntityPropertiesWindow, Hint.BoundaryChanged);

            takeBeforeSnapshot(view);

            timeControl.setUseSystemTime(useSystemTime);
            timeControl.setEditable(isEditable);

            controlAdapter.renderPreview(view);

            takeAfterSnapshot(controlAdapter, view, hint, "event-descriptor.control-property-change", modifiedBy, REFRESH_VIEW);
        }
    }

    public void setDisplayFormat(TimeFormat timeFormat,
                                 TouchViewControlAdapter controlAdapter,
                                 Object modifiedBy,
                                 TouchViewAdapter view)
    {
        TimeControlBase control = (TimeControlBase) controlAdapter.getTouchViewControl();

        LanguageValueKey languageValueKey = control.getLanguageValueKey();

        // The stored language value is the format's mask string, which is what gets compared and
        // written.
        String languageValue = timeFormat.getFormatMask();

        // The control's key must already have a language value, because getValue is called on the
        // result without a null check.
        if (!languageValue.equals(view.retrieveLanguageValue(languageValueKey).getValue()))
        {
            takeBeforeSnapshot(view);

            view.updateLanguageValue(languageValueKey, languageValue);

            controlAdapter.renderPreview(view);

            // Runs after renderPreview and before the after snapshot, so the snapshot is taken
            // once the header locations are updated. It applies only when the active screen is a
            // CustomScreen, whose own language key is passed.
            if (control instanceof HeaderControl) {
                // Update the header locations in the preview after the time format changes
                Screen activeScreen = view.getTouchView().getActiveScreen();
                if (activeScreen instanceof CustomScreen customScreen) {
                    customScreen.getHeader().updateLocations(view.getTouchView(), customScreen.getLanguageValueKey());
                }
            }

            EntityModificationHint hint = new EntityModificationHint(Hint.BoundaryChanged);

            takeAfterSnapshot(controlAdapter, view, hint,
                    "time-control.set-display-format.change-descriptor", modifiedBy, REFRESH_VIEW);
        }
    }
}
