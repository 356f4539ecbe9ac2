/*
 * Converts between the BACnet-encoded time integer used by the transaction API and the time text
 * held by a time core node.
 */
package com.callazo.green.driversupport.data.impl.transaction;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.field.Gen5Node;

public class DriverTimeValue extends DriverValue<Integer> {

    public DriverTimeValue(Gen5Node node, DriverChanged changed) {
        super(node, changed);
    }

    /**
     * A read-only value ignores the write silently, with no error. Otherwise the integer is
     * decoded into a time and stored as its string form, and null clears the stored value.
     */
    public void setValue(Integer value) {
        if (isReadOnly())
            return;

        if (value != null) {
            CJTimeContent time = CJTimeContent.fromBACnetEncodedTime(value);
            setValueInternal(time.toString());
        } else
            setValueInternal(null);
    }

    /**
     * Requires the core node to be a CoreTimeNode; an empty time or a CJDataValueException while
     * reading gives null.
     */
    public Integer getValue() {
        try {
            CJTimeContent timeContent = ((CoreTimeNode) getNode().getCoreNode()).getValue();
            if (timeContent == null)
                return null;
            return timeContent.toBACnetEncodedTime();
        }
        catch (CJDataValueException e) {
            return null;
        }
    }
}
