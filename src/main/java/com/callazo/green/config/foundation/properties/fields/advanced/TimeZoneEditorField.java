/*
 * Choice field for picking a time zone by display name while storing its ID as the value.
 * buildChoiceList pairs every zone CJTimeZone reports with its ID, flags the enabled zones as
 * common and sorts by name ignoring case. Free-text entry is refused. validate requires a
 * non-empty current value that is among the choices.
 */
package com.callazo.green.config.foundation.properties.fields.advanced;

import com.callazo.green.common.CJTimeZone;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractEnumerationWithOptionsEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationWithOptionsEditorField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TimeZoneEditorField extends AbstractEnumerationWithOptionsEditorField<String, TimeZoneEditorField.TimeZoneChoice> {
    /**
     * An inner, non-static class, so each choice is tied to an enclosing field instance. getValue
     * yields the ID while toString yields the display name shown in the list.
     */
    public class TimeZoneChoice
            implements EnumerationWithOptionsEditorField.EnumerationWithOptionsChoice<String> {
        private String timeZoneDisplayName;
        private boolean isCommon;
        private String timeZoneID;

        public TimeZoneChoice(String timeZoneDisplayName, String timeZoneID, boolean isCommon) {
            this.timeZoneID = timeZoneID;
            this.timeZoneDisplayName = timeZoneDisplayName;
            this.isCommon = isCommon;
        }

        @Override
        public String getValue() {
            return timeZoneID;
        }

        @Override
        public String toString() {
            return timeZoneDisplayName;
        }

        public boolean isCommon() {
            return isCommon;
        }

        public boolean usesDaylightSavingTime() {
            // Looked up by display name rather than by ID.
            return CJTimeZone.getUsesDST(timeZoneDisplayName);
        }

        public String getTimeZoneName() {
            return timeZoneDisplayName;
        }

        public String getTimeZoneID() {
            return timeZoneID;
        }
    }

    public TimeZoneEditorField(boolean isEnabled) {
        super(isEnabled);
    }

    @Override
    public void initializeFromTextValue(String originalValue, PropertiesEditor propertiesEditor) {
        super.initializeFromTextValue(originalValue, propertiesEditor);
    }

    public String getFieldName() {
        return "Time Zone";
    }

    @Override
    protected List<TimeZoneChoice> buildChoiceList() {
        List<TimeZoneChoice> choices = new ArrayList<>();

        // build the entire list of time zones
        List enabledTimeZones = CJTimeZone.getEnabledTimeZones();
        List<String> allAvailableTimeZones = CJTimeZone.getAllTimeZones();

        for (String timeZone : allAvailableTimeZones) {
            String timeZoneValue = CJTimeZone.getTZId(timeZone);
            // Common only when the display name appears in the enabled list. That list is a raw
            // List, so contains relies on equals.
            boolean isCommon = enabledTimeZones.contains(timeZone);
            choices.add(new TimeZoneChoice(timeZone, timeZoneValue, isCommon));
        }

        // Case-insensitive, so a name starting with "a" sorts before one starting with "B", where
        // plain compareTo would put it after.
        Collections.sort(choices, new Comparator<TimeZoneChoice>() {
            @Override
            public int compare(TimeZoneChoice o1, TimeZoneChoice o2) {
                 return o1.getTimeZoneName().compareToIgnoreCase(o2.getTimeZoneName());
            }
        });

        return choices;
    }

    @Override
    public boolean canEnterAnyValue() {
        return false;
    }

    @Override
    public TimeZoneChoice createChoiceFromTextualValue(String value) {
        // The text is used as both display name and ID, and the choice is never marked common. A
        // null value throws NullPointerException.
        return new TimeZoneChoice(value.toString(), value.toString(), false);
    }

    @Override
    public TimeZoneChoice createChoiceFromInternalValue(String value) {
        // The internal value is treated as a display name, and its ID is looked up from it.
        String timeZoneID = CJTimeZone.getTZId(value);
        return new TimeZoneChoice(value, timeZoneID, false);
    }

    @Override
    protected EditorFieldError validate() {
        String value = getValueOfCurrentChoice();

        // Empty or missing values report the required-field error before any list lookup.
        if(value == null || value.equals("")) {
            return new BasicEditorFieldError("Time Zone is a required field.");
        }

        // check the current choice to see if it is contained in the list of choices
        if(containsChoice(getCurrentChoice())) {
            // A non-empty value passes only if containsChoice finds the current choice; otherwise
            // "Invalid Time Zone" is returned.
            return null;
        } else {
            return new BasicEditorFieldError("Invalid Time Zone");
        }
    }
}
