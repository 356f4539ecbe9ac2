package com.callazo.salamander.foundation.project;

/**
 * An input of a configuration text: a text field, or a checkbox with its checked and unchecked
 * values. Its expressions come from the input's value_array.
 */
public class ConfigurationInputField extends InputField {

    /** The kind of control; toString gives the value of the input's "type" attribute. */
    public enum ControlType {
        /**
         * Renaming a constant changes the "type" attribute value it stands for.
         */
        text,
        checkbox
    }

    private ControlType controlType = ControlType.text;
    private String checkedValue;
    private String uncheckedValue;

    public ControlType getControlType() {
        return controlType;
    }

    public void setControlType(ControlType controlType) {
        this.controlType = controlType;
    }

    public String getCheckedValue() {
        return checkedValue;
    }

    public void setCheckedValue(String checkedValue) {
        this.checkedValue = checkedValue;
    }

    public String getUncheckedValue() {
        return uncheckedValue;
    }

    public void setUncheckedValue(String uncheckedValue) {
        this.uncheckedValue = uncheckedValue;
    }

    public boolean isChecked() {
        // A text field is never checked. A checkbox is checked only when its value equals
        // checkedValue exactly, so a null value, or one equal to uncheckedValue, counts as
        // unchecked.
        return controlType == ControlType.checkbox && checkedValue != null && checkedValue.equals(getValue());
    }
}
