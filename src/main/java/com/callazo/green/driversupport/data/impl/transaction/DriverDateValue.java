/*
 * Converts between the BACnet-encoded date integer used by the transaction API and the date text
 * held by a date core node.
 */
package com.callazo.green.driversupport.data.impl.transaction;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.core.data.CoreDateNode;
import com.callazo.green.core.field.Gen5Node;

public class DriverDateValue extends DriverValue<Integer> {

    public DriverDateValue(Gen5Node node, DriverChanged changed) {
        super(node, changed);
    }

    /**
     * The integer is decoded into a date and stored as its string form; null clears the stored
     * value.
     */
    public void setValue(Integer value) {
        if (value != null) {
            CJDateContent date = CJDateContent.fromBACnetEncodedDate(value);
            setValueInternal(date.toString());
        } else
            setValueInternal(null);
    }

    /**
     * Requires the underlying core node to be a CoreDateNode; an empty date or a
     * CJDataValueException while reading gives null rather than an error.
     */
    public Integer getValue() {
        try {
            CJDateContent dateContent = ((CoreDateNode) getNode().getCoreNode()).getValue();
            if (dateContent == null)
                return null;
            return dateContent.toBACnetEncodedDate();
        }
        catch (CJDataValueException e) {
            return null;
        }
    }
}
