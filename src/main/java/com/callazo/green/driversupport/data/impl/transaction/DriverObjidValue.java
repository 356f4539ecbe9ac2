/*
 * Converts an object identifier between its integer form and the text held by an object-id core
 * node. Writing formats the integer with BACnet.intToString, and reading asks the typed node for
 * the integer.
 */
package com.callazo.green.driversupport.data.impl.transaction;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreObjIdNode;
import com.callazo.green.core.field.Gen5Node;

public class DriverObjidValue extends DriverValue<Integer> {

    public DriverObjidValue(Gen5Node node, DriverChanged changed) {
        super(node, changed);
    }

    public void setValue(Integer value) {
        setValueInternal(BACnet.intToString(value));
    }

    /**
     * Requires the core node to be a CoreObjIdNode; a CJDataValueException while reading gives
     * null.
     */
    @Override
    public Integer getValue() {
        try {
            return ((CoreObjIdNode) getNode().getCoreNode()).getValue();
        }
        catch (CJDataValueException e) {
            return null;
        }
    }
}
