/*
 * A digits-only text field for a device's non-IP address, whose allowed range depends on the
 * media: 0 to 254 for MS/TP and 1 to 255 otherwise. validate returns null for a valid value or a
 * disabled field and an error message otherwise, and save writes the value as the network's MAC
 * address only when it is valid and has changed.
 */
package com.callazo.green.config.foundation.properties.editors.bacnet.multiport;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractTextEditorField;

public class DeviceNonIPAddressField extends AbstractTextEditorField {
    public static final int MAXIMUM_ARCNET = 255;
    public static final int MINIMUM_ARCNET = 1;
    public static final int MAXIMUM_MSTP = 254;
    public static final int MINIMUM_MSTP = 0;

    protected boolean isMSTP;

    public DeviceNonIPAddressField(boolean isEnabled, boolean isMSTP) {
        super(isEnabled);
        this.isMSTP = isMSTP;
    }

    @Override
    public EditorFieldError validate(String value) {
        // A disabled field is always valid, whatever it holds.
        if (!isEnabled()) {
            return null;
        }

        int minimum = MINIMUM_ARCNET;
        int maximum = MAXIMUM_ARCNET;
        if (isMSTP) {
            minimum = MINIMUM_MSTP;
            maximum = MAXIMUM_MSTP;
        }

        // Blank input gets the "required" message rather than the "invalid" one, though both quote
        // the same range.
        if (value == null || value.trim().equals("")) {
            return new BasicEditorFieldError("Address is required. Must be between, and including, " +  minimum + " and " + maximum + ".");
        }

        int numericValue;
        try {
            // A value too large for an int throws NumberFormatException and gets the same
            // invalid-address message as an out-of-range number.
            numericValue = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return new BasicEditorFieldError(buildInvalidAddressError(minimum, maximum));
        }

        // Example: "255" passes for ARCNET but fails for MS/TP, where the maximum is 254.
        if (numericValue < minimum || numericValue > maximum) {
            return new BasicEditorFieldError(buildInvalidAddressError(minimum, maximum));
        }

        return null;
    }

    private String buildInvalidAddressError(int minimum, int maximum) {
        return "Invalid address. Must be between, and including, " + minimum + " and " + maximum + ".";
    }

    @Override
    public boolean isValidCharacter(char character) {
        return Character.isDigit(character);
    }

    public void save(final CoreNetwork networkNode) throws CJDataValueException {
        // Both conditions must hold, so an unchanged or invalid value leaves the stored MAC
        // address untouched.
        if (isValid() && hasMadeChanges()) {
            networkNode.setMacAddress(getValue());
        }
    }
}
