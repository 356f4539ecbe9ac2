package com.callazo.viewbuilder.touchview.foundation.view.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.viewbuilder.touchview.foundation.view.DateFormat;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.DateControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.HeaderControl;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.Screen;

/**
 * An actuator for updating settings on a date control.
 */
@SuppressWarnings("unused")
public class DateControlEditActuator extends AbstractTouchViewControlEditActuator {

    public DateControlEditActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator) {
        super(undoRedoTokenActuator, modificationObservable);
    }

    /**
     * @param useSystemDate  Update the value on this control with the value provided.
     * @param isEditable     Update the value on this control with the value provided.
     * @param controlAdapter The control adapter that owns the date control control.
     * @param modifiedBy     Identifies the instance that is invoking this method.
     * @param view           The current view.
     * @see DateControlBase#getUseSystemDate()
     */
    public void setUseSystemDateAndEditable(Boolean useSystemDate,
                                            Boolean isEditable,
                                            TouchViewControlAdapter controlAdapter,
                                            Object modifiedBy,
                                            TouchViewAdapter view) {
        // The cast assumes the adapter wraps a DateControlBase.
        DateControlBase dateControl = (DateControlBase) controlAdapter.getTouchViewControl();

        // Either flag differing triggers one history entry that sets both values together.
        if(useSystemDate != dateControl.getUseSystemDate() || isEditable != dateControl.isEditable()) {
            // The properties window reloads because switching to the system date can change which
            // settings apply.
            EntityModificationHint hint = new EntityModificationHint(Hint.LoadEntityPropertiesWindow, Hint.BoundaryChanged);

            takeBeforeSnapshot(view);
            dateControl.setUseSystemDate(useSystemDate);
            dateControl.setEditable(isEditable);
            controlAdapter.renderPreview(view);
            takeAfterSnapshot(controlAdapter, view, hint, PROPERTY_CHANGE_DESCRIPTOR_KEY, modifiedBy, REFRESH_VIEW);
        }
    }

    /**
     * @param dateFormat     Update the value on this control with the value provided.
     * @param controlAdapter The control adapter that owns the date control control.
     * @param modifiedBy     Identifies the instance that is invoking this method.
     * @param view           The current view.
     * @see DateFormat#getFormatMask()
     */
    public void setDateFormat(DateFormat dateFormat,
                              TouchViewControlAdapter controlAdapter,
                              Object modifiedBy,
                              TouchViewAdapter view) {
        DateControlBase control = (DateControlBase) controlAdapter.getTouchViewControl();
        LanguageValueKey languageValueKey = control.getLanguageValueKey();
        // The date format is stored as a language value keyed by the control, so the mask string
        // is what gets compared and saved.
        String languageValue = dateFormat.getFormatMask();
        if (!languageValue.equals(view.retrieveLanguageValue(languageValueKey).getValue())) {
            takeBeforeSnapshot(view);
            view.updateLanguageValue(languageValueKey, languageValue);
            controlAdapter.renderPreview(view);
            // A date control in the header of a custom screen changes the header layout, so header
            // locations are recomputed before the after-snapshot captures them.
            if (control instanceof HeaderControl) {
                Screen activeScreen = view.getTouchView().getActiveScreen();
                if (activeScreen instanceof CustomScreen) {
                    CustomScreen customScreen = (CustomScreen) activeScreen;
                    customScreen.getHeader().updateLocations(view.getTouchView(), customScreen.getLanguageValueKey());
                }
            }
            EntityModificationHint hint = new EntityModificationHint(Hint.BoundaryChanged);
            takeAfterSnapshot(controlAdapter, view, hint, "date-control.set-date-format.change-descriptor", modifiedBy, REFRESH_VIEW);
        }
    }
}
