/*
 * Chooses a default text or format mask for a control from its runtime type, asks the touch view
 * to add that value through addNewValueToAllLanguages, and stores the returned key on the control.
 * The instanceof checks run top to bottom and the first match wins, so a control that is an
 * instance of two listed types gets the earlier branch's default. Each branch adds one value,
 * except the text list branch, which adds two.
 */
package com.callazo.viewbuilder.touchview.foundation.view.languages;

import com.callazo.viewbuilder.touchview.foundation.view.DateFormat;
import com.callazo.viewbuilder.touchview.foundation.view.NumberFormat;
import com.callazo.viewbuilder.touchview.foundation.view.TimeFormat;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.control.DateControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.GQLTimeLocalOverrideControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.MultiStateControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.MultiStateCustomDefinedState;
import com.callazo.viewbuilder.touchview.foundation.view.control.NumberControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.PrimeValueControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TextToggleControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.TimeControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.ConditionalTextListValue;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.TextListControlBase;

public class LanguageValueInitializer {
    /**
     * Plain text defaults; the first is also the fallback for any control type not matched below.
     */
    private static final String DEFAULT_PREVIEW_TEXT = "Preview text";
    private static final String DEFAULT_STATIC_TEXT_OR_PATH = "TextOrPath";
    /**
     * Masks are read once from the format enums when the class loads, so the time branch and the
     * local-override time branch share one mask.
     */
    private static final String DEFAULT_DATE_FORMAT_VALUE = DateFormat.MM_DD_YYYY.getFormatMask();
    private static final String DEFAULT_TIME_FORMAT_VALUE = TimeFormat.HH_MM.getFormatMask();
    private static final String DEFAULT_TEXT_TOGGLE_VALUE = "False";
    /**
     * Kept as enum values and turned into mask strings only at the call sites.
     */
    private static final NumberFormat DEFAULT_NUMBER_FORMAT_VALUE = NumberFormat.FORMAT_0_00;
    private static final NumberFormat DEFAULT_PRIME_VALUE_FORMAT_VALUE = NumberFormat.FORMAT_00;

    /**
     * Assigns default language value to control attributes.
     */
    public static void initializeDefaultValueFor(LanguageValueUser control, TouchView touchView) {

        // Multi-state controls reuse the text toggle default rather than a mask of their own; this
        // branch sits above the toggle branch, so it decides for any class that is both.
        if (control instanceof MultiStateControlBase) {
            control.setLanguageValueKey(touchView.addNewValueToAllLanguages(DEFAULT_TEXT_TOGGLE_VALUE));
        }

        else if (control instanceof NumberControlBase) {
            control.setLanguageValueKey(touchView.addNewValueToAllLanguages(DEFAULT_NUMBER_FORMAT_VALUE.getFormatMask()));
        }

        else if (control instanceof PrimeValueControlBase) {
            control.setLanguageValueKey(touchView.addNewValueToAllLanguages(DEFAULT_PRIME_VALUE_FORMAT_VALUE.getFormatMask()));
        }

        else if (control instanceof TextToggleControlBase) {
            control.setLanguageValueKey(touchView.addNewValueToAllLanguages(DEFAULT_TEXT_TOGGLE_VALUE));
        }

        else if (control instanceof DateControlBase) {
            control.setLanguageValueKey(touchView.addNewValueToAllLanguages(DEFAULT_DATE_FORMAT_VALUE));
        }

        else if (control instanceof TimeControlBase) {
            control.setLanguageValueKey(touchView.addNewValueToAllLanguages(DEFAULT_TIME_FORMAT_VALUE));
        }

        else if (control instanceof GQLTimeLocalOverrideControl) {
            control.setLanguageValueKey(touchView.addNewValueToAllLanguages(DEFAULT_TIME_FORMAT_VALUE));
        }

        else if (control instanceof TextListControlBase) {
            // The cast reaches getDefaultValue, whose object gets its own key; the control's key
            // is requested first, so its value is added before the default value's.
            TextListControlBase textListControl = (TextListControlBase) control;
            textListControl.setLanguageValueKey(touchView.addNewValueToAllLanguages(DEFAULT_PREVIEW_TEXT));
            textListControl.getDefaultValue().setLanguageValueKey(touchView.addNewValueToAllLanguages(DEFAULT_STATIC_TEXT_OR_PATH));
        }

        else if (control instanceof ConditionalTextListValue) {
            control.setLanguageValueKey(touchView.addNewValueToAllLanguages(DEFAULT_STATIC_TEXT_OR_PATH));
        }

        else if(control instanceof MultiStateCustomDefinedState){
            // A literal placeholder, not one of the shared constants.
            control.setLanguageValueKey(touchView.addNewValueToAllLanguages("?"));
        }

        else {
            control.setLanguageValueKey(touchView.addNewValueToAllLanguages(DEFAULT_PREVIEW_TEXT));
        }
    }
}
