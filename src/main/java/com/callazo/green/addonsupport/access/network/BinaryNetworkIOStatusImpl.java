/*
 * Snapshot of a binary network I/O point's status. It reads the "present_value" child as a boolean
 * once at construction, on top of the error and timing fields the base class reads. The value is
 * fixed after construction, so later changes to the node are not seen.
 */
package com.callazo.green.addonsupport.access.network;

import com.callazo.green.addonsupport.access.value.BoolValue;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.impl.PrimitiveBoolValueImpl;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreNode;

import org.jetbrains.annotations.NotNull;

public class BinaryNetworkIOStatusImpl extends NetworkIOStatusBase implements BinaryNetworkIOStatus {
    private final BoolValue value;

    public BinaryNetworkIOStatusImpl(NetworkIOAddress associatedAddress, CoreNode statusNode, boolean isInput) throws InvalidValueException {
        super(associatedAddress, statusNode, isInput);

        try {
            CoreNode valueNode = statusNode.getExpectedChild(RN_PRESENT_VAL);
            // A CJDataValueException from the child lookup or the boolean conversion is rewrapped
            // as InvalidValueException, the exception this constructor declares.
            value = new PrimitiveBoolValueImpl(valueNode.asBoolean().getValue());
        } catch (CJDataValueException e) {
            throw new InvalidValueException(e);
        }

    }


    @Override
    @NotNull
    public BoolValue getValue() throws NetworkIOStatusException {
        // A nonzero error code makes this throw, so callers get either a valid value or the error,
        // never both.
        checkForError();
        return value;
    }
}
