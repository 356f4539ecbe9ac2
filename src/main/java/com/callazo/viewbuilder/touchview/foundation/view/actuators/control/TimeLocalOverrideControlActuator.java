/*
 * Edits a time local override control: its display format, its show state, whether it shows the
 * time to the next transition, and the path to its time clock microblock. Each method casts the
 * adapter's control to GQLTimeLocalOverrideControl without a check and returns early when the new
 * value equals the current one. Otherwise it takes a before snapshot, changes the control, and
 * takes an after snapshot with a descriptor key and a refresh request. The first three methods
 * also re-render the preview and send a BoundaryChanged hint.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.viewbuilder.touchview.foundation.view.TimeFormat;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.GQLTimeLocalOverrideControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;

public class TimeLocalOverrideControlActuator extends AbstractTouchViewControlEditActuator
{
    public TimeLocalOverrideControlActuator(ModificationObservable modificationObservable,
                                            TokenActuator undoRedoTokenActuator)
    {
        super(undoRedoTokenActuator, modificationObservable);
    }

    /**
     * Follows the same steps as the time control's display format edit but has no header update:
     * the format mask is stored as the control's language value.
     */
    public void setDisplayFormat(TimeFormat timeFormat,
                                 TouchViewControlAdapter controlAdapter,
                                 Object modifiedBy,
                                 TouchViewAdapter view)
    {
        GQLTimeLocalOverrideControl control = (GQLTimeLocalOverrideControl) controlAdapter.getTouchViewControl();

        LanguageValueKey languageValueKey = control.getLanguageValueKey();

        String languageValue = timeFormat.getFormatMask();

        // Requires an existing language value for the key, because getValue is called on it
        // directly.
        if (!languageValue.equals(view.retrieveLanguageValue(languageValueKey).getValue()))
        {
            takeBeforeSnapshot(view);

            view.updateLanguageValue(languageValueKey, languageValue);

            controlAdapter.renderPreview(view);

            EntityModificationHint hint = new EntityModificationHint(Hint.BoundaryChanged);

            takeAfterSnapshot(controlAdapter, view, hint,
                    "time-local-override-control.set-display-format.change-descriptor", modifiedBy, REFRESH_VIEW);
        }
    }

    public void setShowState(GQLTimeLocalOverrideControl.ShowState showState,
                             TouchViewControlAdapter controlAdapter,
                             Object modifiedBy,
                             TouchViewAdapter view)
    {
        GQLTimeLocalOverrideControl control = (GQLTimeLocalOverrideControl) controlAdapter.getTouchViewControl();

        // Setting the state the control already has does nothing: no snapshot, render or hint.
        if (control.getShowState() != showState)
        {
            takeBeforeSnapshot(view);

            control.setShowState(showState);

            controlAdapter.renderPreview(view);

            EntityModificationHint hint = new EntityModificationHint();

            hint.addHint(Hint.BoundaryChanged);

            takeAfterSnapshot(controlAdapter, view, hint,
                    "time-local-override-control.set-show-as.change-descriptor", modifiedBy, REFRESH_VIEW);
        }
    }

    public void setShowTimeToNextTransition(boolean showTimeToNextTransition,
                                            TouchViewControlAdapter controlAdapter,
                                            Object modifiedBy,
                                            TouchViewAdapter view)
    {
        GQLTimeLocalOverrideControl control = (GQLTimeLocalOverrideControl) controlAdapter.getTouchViewControl();

        // The new flag is a primitive boolean, so only an actual change from the current setting
        // leads to snapshots and a render.
        if (control.getShowTimeToNextTransition() != showTimeToNextTransition)
        {
            takeBeforeSnapshot(view);

            control.setShowTimeToNextTransition(showTimeToNextTransition);

            controlAdapter.renderPreview(view);

            EntityModificationHint hint = new EntityModificationHint();

            hint.addHint(Hint.BoundaryChanged);

            takeAfterSnapshot(controlAdapter, view, hint,
                    "time-local-override-control.show-time-to-next-transition.change-descriptor", modifiedBy, REFRESH_VIEW);
        }

    }

    /**
     * The path is stored as a plain string on the control rather than parsed into a Path.
     * pathToTimeClockMicroblock must not be null, because equals is called on it.
     */
    public void setPathToTimeClockMicroblock(String pathToTimeClockMicroblock,
                                             TouchViewControlAdapter controlAdapter,
                                             Object modifiedBy,
                                             TouchViewAdapter view)
    {
        GQLTimeLocalOverrideControl control = (GQLTimeLocalOverrideControl) controlAdapter.getTouchViewControl();

        if (!pathToTimeClockMicroblock.equals(control.getPathToTimeClockMicroblock()))
        {
            takeBeforeSnapshot(view);

            // No renderPreview follows and the hint is empty, so this edit is recorded and a
            // refresh is requested but the preview is not re-rendered here.
            control.setPathToTimeClockMicroblock(pathToTimeClockMicroblock);

            takeAfterSnapshot(controlAdapter, view, new EntityModificationHint(),
                    "setpoint-adjust.set-path-to-mb.change-descriptor", modifiedBy, REFRESH_VIEW);
        }
    }
}
