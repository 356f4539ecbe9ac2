/*
 * Provides the numeric editor field for the starting device instance used when replicating a node.
 * Typed text is checked character by character and as a whole by a DeviceInstanceValidator.
 * getReplicatedResult turns a computed instance number into its string form and pairs it with an
 * error. In preview that error comes from the format rules; otherwise it comes from a
 * device-number uniqueness check in the original node's session.
 */
package com.callazo.green.config.foundation.services.replication.fields;

import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractNumberEditorField;
import com.callazo.green.toolscommon.utility.foundation.DeviceInstanceValidator;

public class ReplicationDeviceInstanceField extends AbstractNumberEditorField {

    private DeviceInstanceValidator deviceInstanceValidator = new DeviceInstanceValidator("Starting Device Instance", true);

    public ReplicationDeviceInstanceField() {
        super(true);
    }

    @Override
    public EditorFieldError validate(String value) {
        return deviceInstanceValidator.validate(value);
    }

    @Override
    public boolean isValidCharacter(char character) {
        return deviceInstanceValidator.isValidCharacter(character);
    }

    /**
     * Passes no original node, so outside preview this overload skips the uniqueness check and
     * always returns a null error.
     */
    public ValueAndError getReplicatedResult(int fieldValue, boolean isPreview) {
        return getReplicatedResult(fieldValue, null, isPreview);
    }

    /**
     * In preview, only the validator's format rules apply. Outside preview, uniqueness is checked
     * in the original node's session, and a null node means no check and no error. For example,
     * 105 becomes "105", and if 105 is not unique a Fatal error quoting "105" is returned.
     */
    public ValueAndError getReplicatedResult(int fieldValue, CoreNode originalCoreNode, boolean isPreview) {
        String finalValue = String.valueOf(fieldValue);
        EditorFieldError error = null;
        if (isPreview) {
            error = deviceInstanceValidator.validate(finalValue);
        } else if (!isPreview && originalCoreNode != null) {
            if (!CoreHWDevice.isUniqueDeviceNumber(originalCoreNode.getSession(), fieldValue)) {
                error = new BasicEditorFieldError("\"{0}\" is not a unique Device Instance.", ErrorLevel.Fatal, new String[] {finalValue});
            }
        }

        return new ValueAndError(finalValue, error);
    }
}
