/*
 * Snapshot of an analog network I/O point's status. The base class reads the shared error and
 * timing fields, and this class adds a float value read once at construction. getValue reports a
 * nonzero error code as an exception instead of returning the value.
 */
package com.callazo.green.addonsupport.access.network;

import com.callazo.green.addonsupport.access.value.FloatValue;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.impl.PrimitiveFloatValueImpl;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreRealNode;

import org.jetbrains.annotations.NotNull;

public class AnalogNetworkIOStatusImpl extends NetworkIOStatusBase implements AnalogNetworkIOStatus {
    private final FloatValue value;

    public AnalogNetworkIOStatusImpl(NetworkIOAddress associatedAddress, CoreNode statusNode, boolean isInput, boolean useCurrentValue) throws InvalidValueException {
        super(associatedAddress, statusNode, isInput);

        // When useCurrentValue is true the "current_value" child is read, otherwise the
        // "present_value" child is read.
        String valueName = useCurrentValue ? RN_CURRENT_VAL : RN_PRESENT_VAL;
        try {
            CoreNode valueNode = statusNode.getExpectedChild(valueName);
            // The cast requires the value child to be a CoreRealNode; any other node type raises
            // ClassCastException rather than InvalidValueException.
            value = new PrimitiveFloatValueImpl(((CoreRealNode) valueNode).getValue());
        } catch (CJDataValueException e) {
            throw new InvalidValueException(e);
        }
    }


    @Override
    @NotNull
    public FloatValue getValue() throws NetworkIOStatusException {
        // The error check runs on every call, so a status built with a nonzero error code never
        // hands out its value.
        checkForError();
        return value;
    }
}
