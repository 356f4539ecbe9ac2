package com.callazo.green.config.foundation.properties.fields.device;

import com.callazo.green.ccn.CcnDeviceManager;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.exception.DuplicateCcnAddressException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CcnException;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractNumberEditorCoreNodeField;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

/**
 * Editor field for a CCN element number, kept in the range up to 239. Validation and saving are
 * skipped whenever the device type does not support CCN.
 */
public class CCNElementNumberField extends AbstractNumberEditorCoreNodeField<CoreBACnetHWDevice>
                                   implements EditorField.EditorFieldValueChangeObserver {

    private AbstractDeviceTypeField deviceTypeField;

    private final static int MAXIMUM_VALUE = 239;

    /**
     * Constructor
     *
     * @param isEnabled The {link #isEnabled() isEnabled()} value
     * @param isNewNode whether or not this field is being initialized from a new node (
     * the getValue() call will return the new value; the getOriginalValue() call will return the old value)
     * @param deviceTypeField The {@link AbstractDeviceTypeField} to listen for changes on
     */
    public CCNElementNumberField(boolean isEnabled, boolean isNewNode, AbstractDeviceTypeField deviceTypeField) {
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
        return "Element Number";
    }

    /**
     * Called when the device type changes.  It will notify the lord of the change
     * and revalidate
     */
    @Override
    public void valueChanged() {
        editorFieldUIObserverLord.notifyStateUpdated();
        // The rule at the top of validate depends on the device type, so a type change can add or
        // clear an error.
        revalidate();
    }

    /**
     * Determines if the current Element Number field should be enabled.
     * Primarily this is whether the connection has ccn support.
     *
     * @return True if the Element Number should be enabled, false otherwise
     */
    @Override
    public boolean isEnabled() {
        return super.isEnabled() && deviceTypeField.doesCurrentDeviceTypeSupportCCN();
    }

    /**
     * Validates the given element number.  No error is reported if the device type
     * doesn't support CCN; otherwise the value must be made of digits only and not
     * be greater than the maximum element number.
     *
     * @param value The value to validate
     *
     * @return An {@link EditorFieldError EditorFieldError} if the field is invalid, otherwise null
     */
    public EditorFieldError validate(String value) {
        if (!deviceTypeField.doesCurrentDeviceTypeSupportCCN()) {
            return null;
        }

        // Precondition: value is not null, because trim is called on it directly.
        value = value.trim();

        if (value.length() == 0) {
            return new BasicEditorFieldError("The Element Number is a required field.");
        } else if (!CJIO.doOnlyLegalCharactersExistInString(value, "", false, true, false)) {
            return new BasicEditorFieldError("You have entered invalid character(s) in the Element Number field. Only digits are allowed.");
        }

        int elementNumber;

        try {
            elementNumber = Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return new BasicEditorFieldError("The Element Number is not a valid number (it may be too large if it's all digits).");
        }

        // There is no lower bound check because the digits-only rule already rules out negatives,
        // so the accepted range is 0 to 239.
        if (elementNumber > MAXIMUM_VALUE) {
            return new BasicEditorFieldError("The Element Number cannot be greater than "+MAXIMUM_VALUE+".");
        }

        return null;
    }

    /**
     * Populates the element number field from the ccn device, or with 0 if the
     * device type doesn't support CCN or the value can't be read
     *
     * @param coreNode The {@link CoreNode CoreNode} to read the value from
     * @param propertiesEditor The {@link com.callazo.green.config.foundation.properties.editors.AbstractPropertiesTabularEditor PropertiesEditor} that contains this field
     */
    @Override
    public void initialize(CoreBACnetHWDevice coreNode, PropertiesCoreNodeEditor propertiesEditor) {
        if (!deviceTypeField.doesCurrentDeviceTypeSupportCCN()) {
            // 0 is the placeholder when the device type lacks CCN support or the read throws.
            initialize(0, propertiesEditor);
        } else {
            try {
                CcnDeviceManager deviceManager = CcnFactory.instance().createCcnDeviceManager(coreNode);
                int elementNumber = deviceManager.getElementNumber();
                initialize(elementNumber, propertiesEditor);
            } catch (CcnException e) {
                initialize(0, propertiesEditor);
            }
        }
        deviceTypeField.addEditorFieldValueChangeObserver(this);
    }

    /**
     * Saves the element number to the ccn device if the device type supports CCN
     *
     * @param coreNode The {@link CoreNode CoreNode} to save the element number to
     *
     * @return An {@link EditorFieldError error} indicating any problems that
     * occurred otherwise null indicating success
     */
    @Override
    public EditorFieldError save(CoreBACnetHWDevice coreNode) {
        // The earlier error is remembered so the UI is notified when an error is cleared, not only
        // when one is set.
        boolean previousHadAnError = (error != null);

        if (!deviceTypeField.doesCurrentDeviceTypeSupportCCN()) {
            // Any stale error is cleared when the type has no CCN support, and nothing is written
            // to the device.
            error = null;
        } else {
            try {
                int elementNumber = getNumericValue();
                CcnDeviceManager deviceManager = CcnFactory.instance().createCcnDeviceManager(coreNode);

                deviceManager.setElementNumber(elementNumber);
                error = null;
            } catch (CcnException | DuplicateCcnAddressException e) {
                e.printStackTrace();
                // On success the earlier error is reset in this branch, so only the current
                // failure is returned.
                error = new BasicEditorFieldError(e.getMessage());
            }
        }

        if (error != null || previousHadAnError) {
            editorFieldUIObserverLord.notifyStateUpdated();
        }

        return error;
    }
}
