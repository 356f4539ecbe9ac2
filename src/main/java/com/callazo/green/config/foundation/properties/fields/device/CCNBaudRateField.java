package com.callazo.green.config.foundation.properties.fields.device;

import com.callazo.green.ccn.CcnDeviceManager;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.common.CcnException;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractEnumerationEditorCoreNodeField;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationEditorField;

import java.util.ArrayList;
import java.util.List;

/**
 * Editor field for a CCN device's baud rate, offered as a fixed list of three rates. It watches
 * the device type field so its enabled state follows whether the chosen type supports CCN.
 */
public class CCNBaudRateField
       extends AbstractEnumerationEditorCoreNodeField<Integer, CCNBaudRateField.BaudRateChoice, CoreBACnetHWDevice>
       implements EditorField.EditorFieldValueChangeObserver {
    private AbstractDeviceTypeField deviceTypeField;

    /**
     * Constructor
     *
     * @param isEnabled The {@link #isEnabled() isEnabled()} value
     * @param deviceTypeField The {@link AbstractDeviceTypeField} to listen for changes on
     */
    public CCNBaudRateField(boolean isEnabled, AbstractDeviceTypeField deviceTypeField) {
        super(isEnabled);
        this.deviceTypeField = deviceTypeField;
    }

    /**
     * Returns the human readable name of this field
     *
     * @return The {@link ResultEditorField#getFieldName} value
     */
    @Override
    public String getFieldName() {
        return "Baud Rate";
    }

    /**
     * Populates the {@link CCNBaudRateField baud rate field} using value read
     * off the ccn device or the default if none exists
     *
     * @param coreNode The {@link CoreNode CoreNode} to read the value from
     * @param propertiesEditor The {@link PropertiesEditor} that contains this field
     */
    @Override
    public void initialize(CoreBACnetHWDevice coreNode, PropertiesCoreNodeEditor propertiesEditor) {
        // 9600 is the fallback when the device type has no CCN support or the read throws a
        // CcnException; it is also the first entry in the choice list.
        int baudRate = 9600;

        if (deviceTypeField.doesCurrentDeviceTypeSupportCCN()) {
            try {
                CcnDeviceManager deviceManager = CcnFactory.instance().createCcnDeviceManager(coreNode);
                baudRate = deviceManager.getBaudRate();
            } catch (CcnException ignored) {
            }
        }

        // The observer is registered only after the initial value is set, so initializing never
        // triggers valueChanged on this field.
        initializeFromInternalValue(baudRate, propertiesEditor);
        deviceTypeField.addEditorFieldValueChangeObserver(this);
    }

    /**
     * Saves the current value of the {@link CCNBaudRateField baud rate field}
     * to the given {@link CoreNode CoreNode}
     *
     * @param coreNode The {@link CoreNode CoreNode} to save the properties to
     *
     * @return Always null; errors reported by the ccn device are ignored
     */
    @Override
    public EditorFieldError save(CoreBACnetHWDevice coreNode) {
        // The value goes to the device even when the field is disabled or the device type lacks
        // CCN support. Any CcnException is dropped, so the caller always sees success.
        Integer baudRate = getValueOfCurrentChoice();
        try {
            CcnDeviceManager deviceManager = CcnFactory.instance().createCcnDeviceManager(coreNode);
            deviceManager.setBaudRate(baudRate);
        } catch (CcnException ignored) {
        }

        return null;
    }

    /**
     * Creates a choice from the given internal integer value
     *
     * @param value The internal choice value to use, an integer
     *
     * @return A {@link CCNBaudRateField.BaudRateChoice choice} with a toString
     * the same as the given value
     */
    @Override
    public BaudRateChoice createChoiceFromInternalValue(Integer value) {
        // Values built from internal data are never approved, so validate rejects a rate read off
        // a device unless it is replaced by a choice from the list.
        return new BaudRateChoice(value, false);
    }

    /**
     * Creates a choice from the given textual value
     *
     * @param value The textual value to use, an interger
     *
     * @return A {@link CCNBaudRateField.BaudRateChoice choice} with a toString
     * the same as the given value, it will also have an int of 0 if they value
     * is of an incorrect format
     */
    @Override
    public BaudRateChoice createChoiceFromTextualValue(String value) {
        try {
            int rate = Integer.parseInt(value);
            return new BaudRateChoice(rate, false);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            // Text that is not an integer, for example "abc" or "", becomes rate 0 and is
            // unapproved, so validate reports it rather than the parse failing.
            return new BaudRateChoice(0, false);
        }
    }

    /**
     * Whenever the device type changes the enabled state of this field
     * may change as well, so the lord is notified
     */
    @Override
    public void valueChanged() {
        // Only UI state is refreshed here; the current rate is kept when the device type changes.
        editorFieldUIObserverLord.notifyStateUpdated();
    }

    /**
     * Determines if the current Baud Rate field should be enabled.
     * Primarily this is whether the connection has ccn support.
     *
     * @return True if the Baud Rate should be enabled, false otherwise
     */
    @Override
    public boolean isEnabled() {
        return super.isEnabled() && deviceTypeField.doesCurrentDeviceTypeSupportCCN();
    }

    /**
     * This whether the user typed in any value into the field or if the field should simply
     * always have the choices in its combo box
     *
     * @return True if the field is customizeable
     */
    @Override
    public boolean canEnterAnyValue() {
        return false;
    }

    /**
     * Returns an error if there exists any that need to be fixed otherwise null if valid
     *
     * @return An {@link EditorFieldError EditorFieldError} if the field is invalid, otherwise null
     */
    protected EditorFieldError validate() {
        BaudRateChoice choice = getCurrentChoice();

        // Checks run in this order: missing choice, then unapproved choice, then a choice not
        // found in the list. An approved choice that fails containsChoice is reported as "Invalid
        // baud rate".
        if (choice == null) {
            return new BasicEditorFieldError("Baud rate is a required field");
        } else if (!choice.isApprovedValue()) {
            return new BasicEditorFieldError("Not a valid baud rate");
        } else if (!containsChoice(getCurrentChoice())) {
            return new BasicEditorFieldError("Invalid baud rate");
        }

        return null;
    }

    /**
     * Builds the list of choices that can be used by this editor field
     *
     * @return A list of baud rate choices, 9600, 19200, and 38400
     */
    protected List<BaudRateChoice> buildChoiceList() {
        // Only these three entries are created as approved, and approval is what validate checks
        // for.
        List<BaudRateChoice> choices = new ArrayList<>();

        choices.add(new BaudRateChoice(9600, true));
        choices.add(new BaudRateChoice(19200, true));
        choices.add(new BaudRateChoice(38400, true));

        return choices;
    }

    /**
     * Choice object that has a toString which is the Baud Rate
     */
    protected static class BaudRateChoice implements EnumerationEditorField.EnumerationChoice<Integer> {
        private int rate;
        private boolean approvedValue;

        /**
         * Constructor
         *
         * @param rate The baud rate, 9600, 19200, or 38400
         * @param approvedChoice Whether this choice is approved.  If this choice was approved
         * the internal value is the same as the approved value
         */
        public BaudRateChoice(int rate, boolean approvedChoice) {
            this.rate = rate;
            approvedValue = approvedChoice;
        }

        /**
         * This choice is the internal value from the connection object
         *
         * @return An integer representing the baud rate
         */
        @Override
        public Integer getValue() {
            return rate;
        }

        /**
         * This choice is an approved value to save to the CCN connection
         *
         * @return True if this value can be saved to the ccn connection otherwise False
         */
        public boolean isApprovedValue() {
            return approvedValue;
        }

        /**
         * Gets the toString which is the baud rate
         *
         * @return The string baud rate, "9600", "19200", or "38400"
         */
        public String toString() {
            return Integer.toString(rate);
        }
    }
}
